/*
 * Binds each row of a shared Playlist to an inflated row layout, showing its title and description
 * and marking the current track with a play or pause icon taken from the playlist's playerState.
 * The playlist is read by reference at bind time, so the owner changes the cursor or state and
 * then calls a notify method to refresh rows; setPlaylist swaps the list and redraws everything.
 * Row taps and context-menu requests are passed on with the adapter position.
 */
package com.meldetec.teloletbusmajulancar;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a player's playlist, one row per track, and marks the current track with the player's
 * state. Clicks and long presses go to the player.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface PlaylistItemListener {
		/** The position may be -1 (RecyclerView.NO_POSITION). */
		void onTrackSelected(int position);
	}

	public interface PlaylistContextMenuListener {
		/** The listener adds the items: group = action, id = position. */
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final PlaylistItemListener itemListener;
	private final PlaylistContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null, in which case the adapter shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
			PlaylistContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.itemListener = itemListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The row layout may lack any of the three views; the holder then stores null for that
		// view and binding skips it.
		return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	/** Reads the cursor and the player's state on every bind, so the marker follows playback. */
	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		if (holder.titleText != null) {
			// Falls back to the last path segment of the uri when the title is empty. Example: a
			// uri ending in sounds/horn.mp3 shows horn.mp3.
			holder.titleText.setText(!TextUtils.isEmpty(item.title) ? item.title
					: (item.uri != null ? Uri.parse(item.uri).getLastPathSegment() : null));
		}
		if (holder.descriptionText != null) {
			holder.descriptionText.setText(item.description);
			// Hidden when empty so that no blank line is shown under the title.
			holder.descriptionText.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		}
		boolean current = playlist.isCurrentIndex(position);
		// Reset on every bind because rows are recycled, so an activated state never lingers on a
		// row that is no longer current.
		holder.itemView.setActivated(current);
		if (holder.stateIcon != null) {
			// 0 means no icon: Stopped and any unlisted state hide it, as do all rows other than
			// the current one.
			int icon = 0;
			if (current) {
				switch (playlist.playerState) {
				case Playing:
				case Preparing:
					icon = android.R.drawable.ic_media_play;
					break;
				case Paused:
					icon = android.R.drawable.ic_media_pause;
					break;
				default:
					break;
				}
			}
			if (icon != 0) {
				holder.stateIcon.setImageResource(icon);
				holder.stateIcon.setVisibility(View.VISIBLE);
			} else {
				holder.stateIcon.setVisibility(View.GONE);
			}
		}
	}

	/** One row; it passes clicks and long presses on to the listeners, when set. */
	public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView titleText;
		final TextView descriptionText;
		final ImageView stateIcon;

		public TrackViewHolder(View itemView) {
			super(itemView);
			// findViewById returns null for views the row layout does not contain;
			// onBindViewHolder checks each field for that.
			titleText = (TextView) itemView.findViewById(R.id.title_text);
			descriptionText = (TextView) itemView.findViewById(R.id.description_text);
			stateIcon = (ImageView) itemView.findViewById(R.id.state_icon);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (itemListener != null) {
				itemListener.onTrackSelected(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (menuListener != null) {
				menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
