/*
 * Runs a screen that lists one playlist's tracks and drives playback through a bound AudioService.
 * Taps on the control bar, the list and its context menus become intents or direct calls on that
 * service. Three broadcast receivers registered in onStart feed state, position, title and
 * playlist-manager results back into the seek bar, the buttons and the list. The playlist is
 * either built at once from array resources or, when expandable, loaded or expanded by
 * Audio144629_PlaylistManager, whose broadcasts replace the field playlist and sync it into the
 * service. Shuffle and repeat modes are kept in shared preferences and copied into both the local
 * and the service playlist, while setting a sound, and showing track info, each run through a
 * chain of callbacks that share pending fields.
 */
package com.meldetec.teloletbusmajulancar;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio activity that shows the track list and the music controls.
 */
public class Audio144629 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
	/**
	 * Last color received from onToolbarSwatchReady other than -1; it is painted as the background
	 * of the music controls layout.
	 */
	private int statusColor;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; saved under
	 * "StatusText", restored in onCreate, and compared with the no_track string by the service
	 * receiver to decide whether the title should be cleared.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and nulled only in onDestroy, so it can outlive
	 * the binding; most callers therefore test it for null rather than testing serviceBound.
	 */
	private AudioService audioService;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
	 * playTrackAt binds again when it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks that bindService has been called and not yet undone; it stops onStart from binding
	 * twice and lets onStop unbind even if the connection never arrived.
	 */
	private boolean bindRequested = false;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so null means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and cleared in onStop; the task reads this activity's fields from its background
	 * thread.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Root view of the track-info dialog, inflated once in onCreateDialog and refilled by
	 * onPrepareDialog each time that dialog is shown; onSaveInstanceState reads its scroll
	 * position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog's scroll view; saved only while that dialog shows,
	 * restored on recreation, reset to 0 by showTrackInfo, and applied after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the track-info dialog's content, written by showTrackInfo and saved with
	 * the instance state; any that is null or empty hides its heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched; set by the "Get info" menu entry, read when dialog 3
	 * is prepared, and saved as a parcelable so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; cancelling dialog 3 or destroying the activity cancels it, and
	 * showTrackInfo clears it once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared by hasNewHtml: while a live stream's URI equals it, dialog 3 skips the page
	 * fetch and shows empty metadata. Being volatile, a value written on another thread is seen by
	 * the UI thread's reads.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from Audio144629_PlaylistManager rather than straight from the
	 * array resources; it decides loading in onCreate, reloading in onRestart and saving in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or track-list refresh starts track 0 and clears the
	 * flag; onCreate sets it false on every creation.
	 */
	private boolean needsTrackStart;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Its adapter is always created by refreshTrackList as a PlaylistAdapter, which is why other
	 * methods cast getAdapter() to that type.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action item, kept only when needRefreshAction is true and null otherwise.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem did not yet exist, so
	 * onCreateOptionsMenu can show the spinner once the menu is built; it is saved across
	 * recreation.
	 */
	private boolean progressSpinning;
	/**
	 * Whether the refresh action stays in the options menu; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog is up; cleared by its OK button and by cancelling. A
	 * restored true value makes onCreate reload the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;

	/**
	 * Both cache fields are written by cacheServiceConnection; cacheService keeps its reference
	 * after disconnection, so callers test the reference, not the flag.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	/**
	 * The list shown and handed to the service; it is replaced by the service's own instance when
	 * both describe the same playlist, and by the manager's result on load or expand broadcasts.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSyncListener cacheLoader;

	/**
	 * Views looked up lazily and cached; onStop nulls seekBar and trackTitleView so they are
	 * fetched again after the activity returns.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Only one of these two is visible at a time, as decided by updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Theme index from AppDefaults.getThemeIndex, read in onCreate while still -1, and passed to
	 * AppDefaults.getAppName whenever a share text needs the app name.
	 */
	int fallbackSourceId = -1;

	/**
	 * The pending sound request that survives the permission round trips: the code is the menu
	 * group (1 ringtone, 2 notification, 3 alarm) and also the runtime-permission request code;
	 * the position is a playlist index. -1 in either means none.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so quick mode changes replace the shown text instead of
	 * queueing more toasts.
	 */
	private Toast toast = null;
	/**
	 * Both colors are recomputed by applyThemeColors; activeColor tints icons that are on,
	 * inactiveColor those that are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Flags deciding which context-menu entries onCreateItemContextMenu adds and whether share is
	 * pinned as an action; each handler checks its flag again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsActionEnabled = true;

	/**
	 * Receives the bound AudioService, hands this activity's playlist to it when needed, and
	 * brings the seek bar and mode indicators up to date.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(
			final ComponentName name, final IBinder binder)
		{
			// The binder carries the service through serviceRef; the object it holds is cast to
			// AudioService.
			audioService = (AudioService)((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Called first so the seek bar, times and buttons reflect the service as soon as it is
			// known.
			setupSeekBar();

			// A paused service makes the current-time text blink, matching what the service
			// receiver does on a Paused broadcast.
			if (audioService.getPlaybackState() ==
				AudioService.PlaybackState.Paused)
			{
				if (blinkController != null)
				{
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// An empty service gets this playlist without starting playback, so pressing play
				// later plays this list.
				if (serviceList == null || serviceList.size() == 0)
				{
					// The service doesn't have anything yet...
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// When the service already plays this playlist, the activity adopts the
					// service's instance so its current index and player state match playback; if
					// the service plays another playlist nothing is handed over.
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);

						final PlaylistAdapter adapter =
							(PlaylistAdapter)trackList.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// A start requested before the service existed is carried out now that it is
				// bound.
				if (needsTrackStart == true)
				{
					playTrackAt(0);
					needsTrackStart = false;
				}
			}

			// Refreshed after binding because getPlaylistMode and getRepeatMode can fall back to
			// the service.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(
			final ComponentName name, final IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;

			// Once bound, the cache service is asked to load this activity's cache file.
			cacheService.queueLoad("Audio144629_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheServiceBound = false;

			// The loader is dropped together with the connection it belongs to.
			cacheLoader = null;
		}
	};

	/**
	 * Each run flips currentTimeView between visible and invisible; start is called on Paused, and
	 * each stop call in this class is followed by forcing the text visible, so it never stays
	 * hidden.
	 */
	private BlinkController blinkController = new BlinkController(
		new Runnable()
		{
		    @Override
			public final void run()
		    {
				if (currentTimeView != null)
				{
					// Example: blinkVisible starts false, so the first run hides the text and sets
					// the flag true, the second run shows it again, and so on.
					if (blinkVisible == true)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					blinkVisible = !blinkVisible;
				}
		    }
		});

	private boolean blinkVisible = false;

	/**
	 * Created during construction on the UI thread, so posted runnables run there; showTrackInfo
	 * relies on that to touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, captured at creation.
	 */
	private int displayRotation = -1;

	/**
	 * Copies the service position into the seek bar and time text and reschedules itself after
	 * 1000 ms while the service reports playing; once playback stops the loop ends until
	 * setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int position = audioService.getPosition();
				// -1 means the service has no position; the time text then reads "0:00".
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// Posting through the seek bar ties the loop to that view; with seekBar null no
				// rescheduling happens.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True only when the service holds a playlist that isSamePlaylist matches with this activity's
	 * playlist; it gates seeking, button states, service broadcasts and the routing of prev and
	 * next.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A null TelephonyManager is treated as having telephony, so the ringtone entry stays
	 * available; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager tm = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
		{
			return true;
		}

		final int type = tm.getPhoneType();
		return (type != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * With the menu item present the spinner layout replaces its view at once; without it the
	 * request is stored in progressSpinning for onCreateOptionsMenu.
	 */
	private void showProgressIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(
				refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressSpinning = false;
		}
		else
		{
			progressSpinning = true;
		}
	}

	/**
	 * Restores the normal refresh icon and drops any stored spinner request.
	 */
	private void hideProgressIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(
				refreshMenuItem, (View)null);
		}
		progressSpinning = false;
	}

	/**
	 * Looks the seek bar up on every call, since onStop nulls it, then enables it only when the
	 * bound service plays this playlist; otherwise the bar is disabled and left as it is.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist() == true)
			{
				seekBar.setEnabled(true);

				// Without a loaded track the bar is reset to 0 and its maximum is left unchanged.
				if (audioService.hasTrack() == true)
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is filled here only while no title view is cached; onStop and
					// playTrackAt clear that cache, so the title is refreshed after either.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(
							TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// The duration is read again to choose the total-time text; -1 shows "0:00".
					duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(
							duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second progress loop only during playback; a paused track
					// keeps a fixed bar.
					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(
							progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on every call.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(
						final SeekBar seekBar,
						final int progress, final boolean fromUser)
					{
						// Only drags by the user seek; progressUpdater and the position broadcast
						// call setProgress, and those changes must not be sent back to the
						// service.
						if (fromUser == true)
						{
							if (audioService != null)
							{
								// When the service plays another playlist the drag moves only the
								// label, not playback.
								if (isPlayingThisPlaylist() == true)
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(
									TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(
						final SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(
						final SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Disabled when there is no service or it plays another playlist, so the user
				// cannot seek a track this screen does not control.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows pause only when playing is true and the service plays this playlist, otherwise play.
	 * Example: playing true but the service on another list gives play visible and pause gone.
	 */
	private void updatePlayPauseButtons(final boolean playing)
	{
		final boolean show = (playing && isPlayingThisPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (show == true)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (show == true)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackSelected(final int index)
	{
		if (index >= 0)
		{
			playTrackAt(index);
		}
	}

	/**
	 * Encodes the chosen action in the menu group (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * info) and the track position in the item id, which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(
		final ContextMenu menu, final int position)
	{
		if (playlist == null || playlist.isValidIndex(position) == false)
		{
			return;
		}

		final AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			// The info entry appears only when the playlist returns an item for the position.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry additionally needs a phone radio, the same check setAsSound repeats
		// before saving.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled)
		{
			menu.add(2, position, Menu.NONE,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled)
		{
			menu.add(3, position, Menu.NONE,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Names of the classes treated as parents of this screen come from a string-array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is delegated to the static parentChecker shared by all instances.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 belongs to the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the right was granted and a request is pending, the save
	 * continues; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(
		final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings() == true)
			{
				if (pendingRequestCode != -1 && pendingTrackPosition != -1)
				{
					saveWithPermission(pendingRequestCode, pendingTrackPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}

		// super runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the control-bar buttons; each playback command is sent to the service as an intent
	 * built from the service's own action names, so nothing plays until a service reference
	 * exists.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands this activity's playlist to the service, so it switches
					// playback to this list even if another was playing, starting at the local
					// current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					final Intent i = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					// PLAYER_TYPE 0 is the same value onStart passes when binding.
					i.putExtra("com.meldetec.teloletbusmajulancar.extra.TRACK_INDEX",
						((playlist != null) ? playlist.getCurrentIndex() : 0));
					i.putExtra(
						"com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE",
						0);
					startService(i);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				// With the service on this list the service steps back; otherwise only the local
				// cursor moves and the list is redrawn, so no track starts.
				if (isPlayingThisPlaylist() == true)
				{
					Intent i = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					playlist.previous();

					final RecyclerView.Adapter adapter =
						trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist() == true)
				{
					Intent i = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter =
						trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Two-state toggle; any mode other than SEQUENTIAL is turned back to SEQUENTIAL.
				final Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode each
				// time.
				final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean handled = true;

		// The item id is the track position set in onCreateItemContextMenu; -1 means the item
		// did not come from that menu and goes to super.
		final int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
			// Groups 1 to 3 share one path: with write-settings access the save starts at once,
			// otherwise the user is asked first and the group and position wait in the pending
			// fields.
			case 1: // Set as ringtone
				if (ringtoneEnabled == true)
				{
					if (canWriteSettings() == true)
					{
						saveWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2: // Set as notification sound
				if (notificationSoundEnabled == true)
				{
					if (canWriteSettings() == true)
					{
						saveWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3: // Set as alarm sound
				if (alarmSoundEnabled == true)
				{
					if (canWriteSettings() == true)
					{
						saveWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4: // Share
				if (shareEnabled == true)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						final AudioItem item1 = playlist.getItem(position);
						if (item1 != null)
						{
							// An empty prompt, which formatListeningTo returns for an item with
							// neither title nor URI, falls back to the app name.
							String sharePrompt = formatListeningTo(item1);
							if (sharePrompt.length() == 0)
							{
								sharePrompt = getString(
									R.string.listening_to,
									AppDefaults.getAppName(
										this, fallbackSourceId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
								sharePrompt);
						}
						else
						{
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case 6: // Get info
				if (playlist != null)
				{
					final AudioItem item1 = playlist.getItem(position);
					if (item1 != null)
					{
						item1.type.isLiveStream();
						// Dialog 3 reads pendingTrackItem in onPrepareDialog to start the fetch,
						// so it must be set before showDialog.
						pendingTrackItem = item1;
						showDialog(3);
					}
				}
				break;

			case 11: // Download and play
				if (playlist != null)
				{
					final AudioItem item1 = playlist.getItem(position);
					// Only cacheable items that are not live streams may be downloaded.
					if (item1 != null && item1.isCacheable() == true
							&& item1.type.isLiveStream() == false)
					{
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent with the item URI and the AUTOPLAY flag,
						// which starts the service. Here AUTOPLAY is true.
						if (cacheService != null)
						{
							cacheService.download(item1.uri, false, true);
						}
						else
						{
							final Intent i = new Intent(
								"com.meldetec.teloletbusmajulancar.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							i.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI",
								item1.uri);
							i.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", true);
							startService(i);
						}
					}
				}
				break;

			// Same as the previous case with AUTOPLAY false, so the track is only stored.
			case 12: // Download for later
				if (playlist != null)
				{
					final AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isCacheable() == true
							&& item1.type.isLiveStream() == false)
					{
						if (cacheService != null)
						{
							cacheService.download(item1.uri, false, false);
						}
						else
						{
							final Intent i = new Intent(
								"com.meldetec.teloletbusmajulancar.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							i.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI",
								item1.uri);
							i.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;

			case 13: // Cancel download
				// Cancelling needs a bound cache service; without one the entry does nothing.
				if (playlist != null && cacheService != null)
				{
					final AudioItem item1 = playlist.getItem(position);
					if (item1 != null)
					{
						cacheService.cancelDownload(item1.uri);
					}
				}
				break;

			// Both play entries go through playTrackAt with the selected position.
			case 14: // Play
				playTrackAt(position);
				break;

			case 15: // Play cached
				playTrackAt(position);
				break;

			case 16: // Pause
				if (audioService != null)
				{
					// Pause and stop act only when the item is the service's current track in this
					// same playlist; the resume position is reset and autostart cleared before the
					// intent goes out.
					boolean doPause = false;
					if (playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) == true)
						{
							if (playlist.isCurrentIndex(position) == true)
							{
								doPause = true;
							}
						}
					}

					if (doPause == true)
					{
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);

						final Intent i = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
						startService(i);
					}
				}
				break;

			case 17: // Stop
				if (audioService != null)
				{
					boolean doStop = false;
					if (playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) == true)
						{
							if (playlist.isCurrentIndex(position) == true)
							{
								doStop = true;
							}
						}
					}

					if (doStop == true)
					{
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);

						final Intent i = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
						startService(i);
					}
				}
				break;

			case 18: // Mark not played
				boolean changed = false;
				if (audioService != null && playlist != null)
				{
					boolean doStop = false;
					if ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) &&
						(playlist.isCurrentIndex(position) == true))
					{
						doStop = true;
					}

					// For the current track, playback rewinds to 0; independently, a bound cache
					// service has the stored progress reset to 0. The list is redrawn only if one
					// of these happened.
					if (doStop == true)
					{
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						changed = true;
					}

					if (cacheService != null)
					{
						cacheService.setProgress(
							playlist.getItemUri(position), 0);
						changed = true;
					}
				}

				if (changed == true)
				{
					final RecyclerView.Adapter adapter =
						trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached file through the bound service, or with a DELETE intent when the
			// service is not bound.
			case 19: // Delete
				if (playlist != null)
				{
					final AudioItem item1 = playlist.getItem(position);
					if (item1 != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCache(item1.uri);
						}
						else
						{
							final Intent i = new Intent(
								"com.meldetec.teloletbusmajulancar.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							i.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI",
								item1.uri);
							startService(i);
						}
					}
				}
				break;

			// Groups not listed here are left to the base activity.
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the controls, the track list and the playlist. The playlist comes either straight
	 * from array resources or, when expandable, through the playlist manager, whose broadcast
	 * later fills the list.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio144629_activity_title);

		final ViewStub musicControlStub =
			(ViewStub)findViewById(R.id.music_controls);
		if (musicControlStub != null)
		{
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout instead of assigning a new one; a
			// failed inflation hides the stub.
			musicControlStub.setInflatedId(View.NO_ID);

			final View stubView = musicControlStub.inflate();
			if (stubView == null)
			{
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// This activity's onClick handles all six control buttons.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton =
			(ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton =
			(ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton =
			(ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// There is no null check, so the layout must contain the recycler view; a fixed size lets
		// RecyclerView skip relayout when only item contents change.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Set only while still -1, the field's initial value.
		if (fallbackSourceId == -1)
		{
			fallbackSourceId = AppDefaults.getThemeIndex(this);
		}

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A non-null parcelable means a track-info fetch was interrupted; gettingTrackInfo
			// then forces an immediate playlist reload.
			pendingTrackItem =
				(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last title is shown again before the service reports anything.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressSpinning =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every creation, so no automatic start carries over from before.
		needsTrackStart = false;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the result to the playlist receiver.
		if (Audio144629_PlaylistManager.isLoadingOrExpanding(
			this) == true)
		{
			if (savedInstanceState == null)
			{
				// Only on a fresh start are these decided here; after recreation the restored
				// values stay. The chained assignment gives both fields the same value.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio144629_track_types,
					R.array.Audio144629_track_files);
			}

			// An expansion in progress shows the spinner again, or stores the request until the
			// menu exists.
			if (Audio144629_PlaylistManager.isExpanding(this) == true)
			{
				showProgressIndicator();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio144629_track_types,
				R.array.Audio144629_track_files);

			if (playlistExpandable == true)
			{
				// Reload right away while track info is shown or pending
				long maxAge = 24 * 60 * 60 * 1000L;
				if (showingTrackInfo == true || gettingTrackInfo == true)
				{
					maxAge = 0;
				}

				// The refresh action is offered whenever the list can be expanded.
				needRefreshAction = true;

				// Example: without track info shown or pending, the manager accepts a saved file
				// up to 24 × 60 × 60 × 1000 = 86,400,000 ms old, one day; with it, maxAge 0 forces
				// a fresh load.
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four arrays, with the
				// stored shuffle and repeat modes, and shown at once.
				final Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);

				builder.path = "Audio144629/playlist_607783_417767_144629";
				final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(
					this,
					R.array.Audio144629_track_files,
					R.array.Audio144629_track_titles,
					R.array.Audio144629_track_descriptions,
					R.array.Audio144629_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;

				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = getRepeatMode();

				// The playlist records this activity's class as its owner.
				tracksBuilder.ownerClassName = getClass().getName();

				playlist = tracksBuilder.build();

				// Get list going so the user can hit "play"
				refreshTrackList();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Lastly, hook up the ad provider.
		final LinearLayout adBar =
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adBar);

		final Display disp = ((WindowManager) (getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
		if (disp != null)
		{
			displayRotation = disp.getRotation();
		}

		// Uses theme-derived colors until onToolbarSwatchReady supplies the toolbar color.
		applyThemeColors(-1);
	}

	/**
	 * Asks the playlist manager to load the saved JSON file if it is no older than expiryTime
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter triggers expansion.
	 */
	private void loadPlaylist(
		final long expiryTime)
	{
		final Intent intent = new Intent(
			"com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.action.LOAD",
			null,
			this,
			Audio144629_PlaylistManager.class);

		intent.putExtra(
			"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME",
			"Audio144629_playlist.json");
		intent.putExtra(
			"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.MAX_AGE_MILLISECS",
			expiryTime);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.action.SAVE",
			null,
			this,
			Audio144629_PlaylistManager.class);
		intent.putExtra(
			"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME",
			"Audio144629_playlist.json");

		// The playlist travels through the manager's static setter rather than the intent, so it
		// is set before the service is started on the intent.
		Audio144629_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track
	 * resources and save it afterwards.
	 */
	private void expandPlaylist()
	{
		// The service is addressed through the application context; the empty playlist built below
		// carries path, modes and owner for the manager to fill from the four arrays named in the
		// extras.
		final Intent intent = new Intent(
			"com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio144629_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);

		builder.path = "Audio144629/playlist_607783_417767_144629";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;

		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();

		builder.ownerClassName = getClass().getName();

		Audio144629_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra(
			"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio144629_track_files);
		intent.putExtra(
			"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio144629_track_titles);
		intent.putExtra(
			"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio144629_track_descriptions);
		intent.putExtra(
			"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio144629_track_types);

		intent.putExtra(
			"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME",
			"Audio144629_playlist.json");

		// With saving requested here, the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra(
			"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);

		// The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
		showProgressIndicator();
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown during the fetch. Each
	 * is built once per id and refilled in onPrepareDialog on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId)
	{
		Dialog dialog;

		switch (dialogId)
		{
		case 2: // Track information
			trackInfoView =
				LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).
				setCancelable(true).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(
						final DialogInterface dialog,
						final int which)
					{
						// Both closing routes clear the flag, so a later recreation neither forces
						// a reload nor treats the info as still shown.
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(
						final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			break;

		case 3: // Loading track information
			final ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					// Cancelling stops the fetch and removes dialog 3 entirely; without a running
					// task the cancel only dismisses it.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar with its icon when enabled, and removed otherwise.
		if (shareAsActionEnabled == true)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The spinner request stored by showProgressIndicator is replayed now that refreshMenuItem
		// exists.
		if (needRefreshAction == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressSpinning == true)
			{
				showProgressIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The menu is finished by the base activity's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels the fetch; unbinding and receiver removal already happened in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text, skipping the no_track placeholder, and appends
	 * the current item's URI when shareable; without a loaded track it formats the local current
	 * item; an empty result falls back to the app name. Example: title "T" and shareable URI u
	 * give the listening_to text for "T", a space, then u.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.share:
			String sharePrompt = "";
			if (audioService != null && audioService.hasTrack() == true)
			{
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track)))
				{
					sharePrompt = getString(
						R.string.listening_to, title);
				}

				final AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.hasShareableUri() == true)
				{
					if (sharePrompt.length() > 0)
					{
						sharePrompt += " ";
					}

					sharePrompt += item1.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				sharePrompt = formatListeningTo(playlist.getCurrentItem());
			}

			if (sharePrompt.length() == 0)
			{
				sharePrompt = getString(
					R.string.listening_to,
					AppDefaults.getAppName(this, fallbackSourceId));
			}

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, sharePrompt);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent i = new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;

		// The shuffle entries leave handled false, so the base activity also receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// Repeat entries count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// The scroll position is saved first so the expanded list reopens at the same row.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(
				this,
				R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Unhandled items go to the base activity.
		return (handled) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
	    super.onPause();

		// Saving here keeps the list position and player state even if the activity is killed
		// afterwards.
		saveListPosition();

	    retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int dialogID, final Dialog dialog)
	{
		super.onPrepareDialog(dialogID, dialog);

		if (dialogID == 2)
		{
			// Views are filled only while showingTrackInfo is true. Artist, album, year,
			// trackInfoShoutcast and description each show heading, divider and text when
			// non-empty and hide all three otherwise; the title falls back to the
			// track_has_no_title string.
			if (showingTrackInfo == true && trackInfoView != null)
			{
				final TextView titleText =
					(TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(
							getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine =
					trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText =
					(TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
				final View albumLine =
					trackInfoView.findViewById(R.id.album_line);
				final TextView albumText =
					(TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);
				final View yearLine =
					trackInfoView.findViewById(R.id.year_line);
				final TextView yearText =
					(TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText =
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine =
					trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText =
					(TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the view has laid out the newly set
							// text.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogID == 3)
		{
			// Chooses the fetch for dialog 3: live streams load the stream page with HtmlFetchTask
			// unless the URL equals lastBadHtml, asset tracks read through AssetInfoTask on an
			// asset file descriptor, and other tracks use StreamInfoTask on the URI. Results reach
			// showTrackInfo through callback classes that receive this activity.
			if (pendingTrackItem != null)
			{
				if (pendingTrackItem.type.isLiveStream() == true)
				{
					if (hasNewHtml(pendingTrackItem.uri) == true)
					{
						final AudioItem trackItem = pendingTrackItem;

						final HtmlFetchTask.DownloadCallback trackLoadListener = new Audio144629_TrackInfoDownloadCallback(this, trackItem);

						final HtmlFetchTask task =
							new HtmlFetchTask(trackLoadListener);
						trackInfoTask = task;
						task.execute(pendingTrackItem.uri);
					}
					else
					{
						// The stream's page already failed once...
						showTrackInfo(pendingTrackItem,
							StreamInfo.empty());
					}
				}
				else
				{
					final AudioItem trackItem = pendingTrackItem;

					final TrackInfoListener trackLoadListener = new Audio144629_TrackInfoReadyListener(this, trackItem);

					if (pendingTrackItem.isAsset() == true)
					{
						final AssetInfoTask task =
								new AssetInfoTask(trackLoadListener);
						trackInfoTask = task;

						try
						{
							// Example: folder "music" and URI "a.mp3" give the asset path
							// "music/a.mp3"; a null or empty folder leaves the URI as it is.
							String trackFile = pendingTrackItem.uri;
							final String subdirectory = playlist.folder;
							if (subdirectory != null &&
								subdirectory.equals("") == false)
							{
								trackFile = subdirectory + "/" + trackFile;
							}

							task.execute(
								getAssets().openFd(trackFile));
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared and the
							// fallback runnable is posted in place of a task result.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Audio144629_TrackInfoFallback(this, trackItem));
							}
						}
					}
					else
					{
						final StreamInfoTask task =
								new StreamInfoTask(trackLoadListener);
						trackInfoTask = task;
						task.execute(pendingTrackItem.uri);
					}
				}
			}
			else
			{
				// Without a pending item, for instance when the fetch state was already cleared,
				// an error runnable is posted.
				if (handler != null)
				{
					handler.post(new Audio144629_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem thisMenu = menu.findItem(R.id.shuffle_mode);
		if (thisMenu != null)
		{
			SubMenu subMenu = thisMenu.getSubMenu();
			if (subMenu != null)
			{
				thisMenu = subMenu.findItem(
					((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (thisMenu != null)
				{
					thisMenu.setChecked(true);
				}
			}
		}

		thisMenu = menu.findItem(R.id.repeat_mode);
		if (thisMenu != null)
		{
			SubMenu subMenu = thisMenu.getSubMenu();
			if (subMenu != null)
			{
				final Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode)
				{
				// The default label shares the OFF branch so itemId is always assigned.
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				thisMenu = subMenu.findItem(itemId);
				if (thisMenu != null)
				{
					thisMenu.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound group passed to requestPermissions by saveWithPermission; on a
	 * grant the sound is set for pendingTrackPosition. A denial does nothing, and the pending pair
	 * is cleared after every result, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(
		final int requestCode, final String[] permissions,
		final int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted, do the save now
					setAsSound(
						pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

		case 2:
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted, do the save now
					setAsSound(
						pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

		case 3:
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted, do the save now
					setAsSound(
						pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

		default:
			super.onRequestPermissionsResult(
				requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
		// expansion, a SAVED one a load accepting data up to a day old.
		if (playlistExpandable == true)
		{
			AdManager.refresh();

			PlaylistStatus status =
				Audio144629_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change before the base activity returns its retained object.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Written only while a fetch is pending, so onCreate's null test tells the two cases
		// apart.
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable(
				"GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putString(
			"LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live view only while the dialog shows; otherwise
		// the key is not written and onCreate reads the default 0.
		if (showingTrackInfo == true && trackInfoView != null)
		{
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString(
			"TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString(
			"TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean(
			"StartProgressWhenActionReady", progressSpinning);

		savedInstanceState.putBoolean(
			"NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean(
			"PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service with a START action, registers again the three receivers removed
	 * in onStop, and refreshes the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind is skipped while a previous request is still outstanding; BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (serviceBound == false && bindRequested == false)
		{
			bindRequested = true;

			final Intent startIntent = new Intent(
				"com.meldetec.teloletbusmajulancar.audio.action.START",
				null,
				this,
				AudioService.class);
			startIntent.putExtra(
				"com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		// State, title, position, track and error broadcasts all go to one receiver, which ignores
		// them unless this playlist is playing.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.broadcast.STATE_CHANGED");
			filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.POSITION_CHANGED");
			filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.TRACK_CHANGED");
			filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
				"com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meldetec.teloletbusmajulancar.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// On a first start audioService is still null here, so the bar stays disabled until
		// onServiceConnected runs this again.
		setupSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels cache syncing, unbinds,
	 * unregisters the receivers, forgets cached views and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable == true)
		{
			if (Audio144629_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds also when only a request was made, so a connection that never completed is
		// released too.
		if (serviceBound == true  ||  bindRequested == true)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The next setupSeekBar and setTrackTitle look these views up again.
		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
	}

	/**
	 * Called when the toolbar colors are known.
	 *
	 * @param statusColor The background color for the music controls, or -1
	 * @param toolbarColor The color for the controls' icons and texts
	 */
	@Override
	protected void onToolbarSwatchReady(
		final int statusColor, final int toolbarColor)
	{
		// -1 means no background color was derived; the controls keep their current background.
		if (statusColor != -1)
		{
			this.statusColor = statusColor;

			LinearLayout musicControls =
				((LinearLayout)findViewById(R.id.music_controls));
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.statusColor);
			}
		}

		// The toolbar color becomes the active color of the controls.
		applyThemeColors(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Returns the stored shuffle mode.
	 *
	 * @return The current shuffle mode
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Reads the mode name saved by setShuffleMode, defaulting to SEQUENTIAL. valueOf never
		// returns null, so the playlist and service fallbacks below apply only if
		// getSharedPreferences itself returns null.
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences(
			"com.meldetec.teloletbusmajulancar.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			playlistMode = Playlist.ShuffleMode.valueOf(
				prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Returns the stored repeat mode.
	 *
	 * @return The current repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Same scheme as getPlaylistMode, with the REPEAT_MODE key and OFF as default.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(
			"com.meldetec.teloletbusmajulancar.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by saveListPosition.
	 */
	private void refreshTrackList()
	{
		if (trackList != null)
		{
			if (trackList.getAdapter() == null)
			{
				final PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio144629);

				trackList.setAdapter(adapter);
			}
			else
			{
				final PlaylistAdapter adapter =
					(PlaylistAdapter)trackList.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				final int position = settings.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(position);
				}
			}

			// A pending start plays track 0 only when the service is stopped, or paused on another
			// playlist; a paused track of this playlist keeps its place. The flag is cleared
			// either way.
			if (needsTrackStart == true && playlist != null &&
				audioService != null)
			{
				final boolean samePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				needsTrackStart = false;
			}
		}
	}

	/**
	 * Stores the list position and the playlist state in the activity
	 * preferences.
	 */
	private void saveListPosition()
	{
		// Saves the first fully visible row, or 0 when no row is fully visible; refreshTrackList
		// scrolls back to it.
		if (layoutManager != null)
		{
			int position =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// The player state is stored by enum name along with the current index;
						// commit writes synchronously before onPause returns.
						editor.putString(
							"playerState",
							playlist.playerState.name());
						editor.putInt(
							"currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Walks the playlist off the UI thread to bring cache entries in line with files and playback,
	 * and reports through its Boolean result whether anything changed so onPostExecute redraws the
	 * list. Its activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio144629 activity;

		@Override
		protected final Object doInBackground(final Object[] ignored)
		{
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				final boolean keepCached = CachePreferences.isCacheEnabled();
				final boolean preload = CachePreferences.isAutoDownloadEnabled();

				// With a service, each track gets the cached-file check, preloading, the
				// stale-status reset and state mirroring; without one only the cached-file check
				// runs.
				if (activity.audioService != null)
				{
					final boolean samePlaylist =
						activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// When the service plays another playlist, tracks are compared against
					// AudioItem.empty() instead of the service's current item.
					final AudioItem currentItem = samePlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();

					final int count = activity.playlist.size();
					loopCount: for (int i = 0; i < count; i++)
					{
						// Cancellation, as requested by onStop, is checked before each track.
						if (isCancelled() == true)
						{
							break loopCount;
						}

						final AudioItem currentTrack =
							activity.playlist.getItem(i);
						if (currentTrack == null)
						{
							continue loopCount;
						}

						final String url = currentTrack.uri;
						boolean currentTrackIsPlaying = currentTrack.isSameTrack(currentItem);

						if (activity.cacheService.hasItem(url) == true)
						{
							final CacheItem item =
								activity.cacheService.getItem(url);
							boolean fileExists = false;

							// A cached flag is kept only while caching is enabled and the file at
							// the service's path still exists. Example: with caching turned off
							// the flag is cleared even though the file is present.
							if (item.cached == true)
							{
								// The cached flag only stays while the file
								// can still be used...
								if (keepCached == true &&
									activity.cacheService != null && url != null &&
										url.length() > 0 &&
											(new File(activity.cacheService.
												getPath(url)).exists()) == true)
								{
									fileExists = true;
								}
								if (fileExists == false)
								{
									activity.cacheService.setCached(url, false);
									changed = true;
								}
							}

							// A queued entry is downloaded without autoplay when preloading is on;
							// an entry still marked playing or streaming is set to STOPPED when
							// the service plays another list or another track.
							final CacheItem.CacheState state = item.state;
							if (preload == true &&
								state == CacheItem.CacheState.QUEUED)
							{
								if (currentTrack.isCacheable() == true &&
									currentTrack.type.isLiveStream() == false)
								{
									activity.cacheService.download(
										currentTrack.uri, false, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) &&
								(samePlaylist == false ||
									currentTrackIsPlaying == false))
							{
								// It's no longer playing anything!
								activity.cacheService.setStatus(
									url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Mirror the state of the track being played
						if (samePlaylist == true &&
							currentTrackIsPlaying == true)
						{
							// The service's current track copies its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service
							// changes nothing here.
							if (activity.audioService.isPlaying() == true)
							{
								if (activity.audioService.isStreaming() == true)
								{
									activity.cacheService.setStatus(
										url, CacheItem.CacheState.STREAMING);
									changed = true;
								}
								else
								{
									activity.cacheService.setStatus(
										url, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							}
							else if (activity.audioService.isPaused() == true)
							{
								activity.cacheService.setStatus(
									url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// The same cached-file check as above, with no playback state to mirror.
					final int count = activity.playlist.size();
					loopCount: for (int i = 0; i < count; i++)
					{
						if (isCancelled() == true)
						{
							break loopCount;
						}

						final AudioItem currentTrack =
							activity.playlist.getItem(i);
						if (currentTrack == null)
						{
							continue loopCount;
						}

						final String url = currentTrack.uri;
						if (activity.cacheService.hasItem(url) == true)
						{
							final CacheItem item =
								activity.cacheService.getItem(url);
							boolean fileExists = false;

							if (item.cached == true)
							{
								// The cached flag only stays while the file
								// can still be used...
								if (keepCached == true &&
									activity.cacheService != null && url != null &&
										url.length() > 0 &&
											(new File(activity.cacheService.
												getPath(url)).exists()) == true)
								{
									fileExists = true;
								}
								if (fileExists == false)
								{
									activity.cacheService.setCached(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					final AudioCacheService service = activity.cacheService;
				}
			}

			// The flag is boxed for the untyped AsyncTask signature and unboxed in onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean changed = (Boolean)result;

			// A cancelled task never redraws the list.
			if (isCancelled() == false)
			{
				if (changed.booleanValue() == true)
				{
					if (activity.trackList != null)
					{
						final RecyclerView.Adapter adapter =
								activity.trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Looks the view up on first use and writes nothing if the layout lacks it.
	 */
	private void setCurrentTimeText(final String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(final String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void applyThemeColors(final int themeColor)
	{
		// First, get the colors we expect to use in our little custom UI...
		if (themeColor == -1)
		{
			// With -1 the active color comes from the toolbar theme's primary text color; if the
			// theme attribute is missing, the previous activeColor stays.
			final int themeId = ThemeUtils.resolveResourceId(
				this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(
					ThemeUtils.createThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = themeColor;
		}
		// inactiveColor starts equal to activeColor and is replaced by the theme's secondary text
		// color when the theme resolves, so without a toolbar theme both end up equal.
		inactiveColor = activeColor;

		// Color from toolbar_theme if applicable...
		final int themeId = ThemeUtils.resolveResourceId(
			this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.createThemedContext(this, themeId), activeColor);
		}

		// Now that we have them, apply them...
		final ImageView playButton = (ImageView)findViewById(R.id.play);
		// Transport icons, title and times get activeColor; shuffle and repeat start in
		// inactiveColor until their indicators are updated.
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleText =
			(TextView)findViewById(R.id.track_title);
		if (trackTitleText != null)
		{
			trackTitleText.setTextColor(activeColor);
		}

		final TextView timeCurrentText =
			(TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
		{
			timeCurrentText.setTextColor(activeColor);
		}

		final ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffle =
			(ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeat =
			(ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeTotalText =
			(TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
		{
			timeTotalText.setTextColor(activeColor);
		}
	}

	/**
	 * Sets the mode on the local playlist and the service's, shuffling when shuffle is turned on,
	 * then updates the icon, stores the name in preferences and toasts a non-empty message.
	 */
	private void setShuffleMode(
		final Playlist.ShuffleMode mode,
		final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled only when no local playlist exists or
				// hasSameOrder reports false; after onServiceConnected adopts the service's
				// instance both fields are one object, already reordered by the local shuffle.
				if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = this.getSharedPreferences(
			"com.meldetec.teloletbusmajulancar.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
					"PLAYLIST_MODE",
					mode.name());
				// commit writes at once, so getPlaylistMode reads the new value right after.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateShuffleIndicator(
		final Playlist.ShuffleMode mode)
	{
		final ImageButton shuffleButton =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// SEQUENTIAL and any other mode show the plain shuffle icon in inactiveColor; SHUFFLE
			// keeps the current icon and tints it activeColor.
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(
					inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton.setColorFilter(
					activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(
					inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service receives the repeat mode through its setter, and unlike shuffle no reordering is
	 * involved.
	 */
	private void setRepeatMode(
		final Playlist.RepeatMode mode,
		final String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = this.getSharedPreferences(
			"com.meldetec.teloletbusmajulancar.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
					"REPEAT_MODE",
					mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(
		final Playlist.RepeatMode mode)
	{
		final ImageView repeatButton =
			(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			// OFF and unknown modes show the repeat icon in inactiveColor; ONE_TRACK switches to
			// the repeat-one icon and ALL_TRACKS to the repeat icon, both ending in activeColor.
			switch (mode)
			{
			default:
			case OFF:
				repeatButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(
					inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(
					activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(
					ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(
					activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Makes position current, hands the whole playlist to the service and sends a play intent
	 * carrying TRACK_INDEX. If the service is not bound, the same intent also binds it; otherwise
	 * the seek bar is refreshed at once. Nothing is sent when the adapter has no item at the
	 * position or no service reference exists.
	 */
	private void playTrackAt(final int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem currentItem = null;
		// trackList must already hold a PlaylistAdapter, since the cast rejects any other adapter
		// type.
		final PlaylistAdapter adapter =
			(PlaylistAdapter)trackList.getAdapter();
		if (adapter != null)
		{
			currentItem = adapter.getItem(position);
		}

		if (currentItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoStart(false);

				final Intent i = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				i.putExtra("com.meldetec.teloletbusmajulancar.extra.TRACK_INDEX", position);
				startService(i);

				// Clearing the cached title view makes setupSeekBar fetch and show the new
				// now-playing text.
				trackTitleView = null;
				if (serviceBound == false)
				{
					bindRequested = true;
					bindService(i, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
				}
				else
				{
					setupSeekBar();
				}
			}
		}
	}

	/**
	 * Builds the share text: title, then artist, album and year in parentheses, then the URI when
	 * shareable, all wrapped in listening_to. Example: title "T", artist "A", no album, year "Y"
	 * give "T (A, Y)". An untitled item uses its URI alone; a null item, or one with neither,
	 * gives "".
	 */
	private String formatListeningTo(final AudioItem item)
	{
		String sharePrompt = "";
		if (item != null)
		{
			sharePrompt = item.title;

			if (sharePrompt != null && sharePrompt.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasArtist =
						(artist != null && artist.length() > 0);
				final boolean hasAlbum =
						(album != null && album.length() > 0);
				final boolean hasYear =
						(year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					sharePrompt += " (";
					if (hasArtist == true)
					{
						sharePrompt += artist;
						if (hasAlbum == true)
						{
							sharePrompt += ", " + album;
						}
						if (hasYear == true)
						{
							sharePrompt += ", " + year;
						}
					}
					else if (hasAlbum == true)
					{
						sharePrompt += album;
						if (hasYear == true)
						{
							sharePrompt += ", " + year;
						}
					}
					else if (hasYear == true)
					{
						sharePrompt += year;
					}
					sharePrompt += ")";
				}

				if (item.hasShareableUri() == true)
				{
					if (sharePrompt.length() > 0)
					{
						sharePrompt += " ";
					}

					sharePrompt += item.uri;
				}
			}
			else
			{
				sharePrompt = item.uri;
				if (sharePrompt == null || sharePrompt.length() == 0)
				{
					sharePrompt = "";
				}
			}
		}

		// An empty result is returned unwrapped, so callers can detect it and fall back to the app
		// name.
		if (sharePrompt.length() > 0)
		{
			sharePrompt =
					getString(R.string.listening_to, sharePrompt);
		}
		return sharePrompt;
	}

	/**
	 * Below API level M the write-settings right needs no runtime grant, so the check passes
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >=
			Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(
		final String message,
		final DialogInterface.OnClickListener clickListener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).
			setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsPermission(
		final int soundType, final int position)
	{
		// pendingRequestCode holds the menu group (1 to 3) and pendingTrackPosition holds the track
		// position; onActivityResult hands both back to saveWithPermission unchanged.
		pendingRequestCode = soundType;
		pendingTrackPosition = position;

		// OK opens the system write-settings screen for this package with request code 50, whose
		// result arrives in onActivityResult; declining or cancelling clears the pending pair.
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(
					final DialogInterface dialog, final int id)
				{
					switch (id)
					{
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(
							Uri.parse(
								"package:com.meldetec.teloletbusmajulancar"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
				}
			});
	}

	/**
	 * Ensures external-storage write permission before setting a sound. Without it the request is
	 * made at once, or after a rationale dialog, with soundType as request code so
	 * onRequestPermissionsResult can finish the job; with it the group maps to its RingtoneManager
	 * type and the pending pair is cleared.
	 */
	private void saveWithPermission(
		final int soundType, final int position)
	{
		// The pending pair is set before the permission check, because onRequestPermissionsResult
		// reads pendingTrackPosition as the track position.
		pendingRequestCode = soundType;
		pendingTrackPosition = position;

		// Check to see if we need to ask for permission...
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(
							final DialogInterface dialog, final int id)
						{
							switch (id)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio144629.this,
									new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
					@Override
					public final void onCancel(
							final DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(
					Audio144629.this,
					new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			}

			// Returns without clearing the pending pair, which the permission callback still
			// reads.
			return;
		}

		switch (soundType)
		{
		case 1:
			setAsSound(
				position, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsSound(
				position, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsSound(
				position, RingtoneManager.TYPE_ALARM);
			break;

		// Any other group is ignored.
		default:
			break;
		}

		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Needs mounted external storage and a valid playlist index; live streams are refused and
	 * ringtones need telephony. Otherwise SetRingtoneService gets the item, the playlist folder
	 * and the type, and answers through the actions SetRingtoneReceiver listens for. Each refusal
	 * shows a toast.
	 */
	private void setAsSound(final int trackID, final int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState()) == true)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackID) == true)
				{
					item = playlist.getItem(trackID);
				}
				if (item != null)
				{
					if (item.type.isLiveStream() == true)
					{
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() == false &&
						soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						final Intent intent = new Intent(this,
							SetRingtoneService.class);
						intent.putExtra(
							"com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM",
							item);
						intent.putExtra(
							"com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra(
							"com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE",
							soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// No external storage to save the sound to
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps only the three RingtoneManager types used in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType)
	{
		String soundTypeName = null;
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException(
				"Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * False for a null URL or one equal to lastBadHtml; a null lastBadHtml lets every non-null URL
	 * through.
	 */
	private boolean hasNewHtml(final String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Creates the toast once with empty text, then replaces its text and shows it; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(
					this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Receives fetch results from the callback classes, possibly off the UI thread. Pending task
	 * and item are cleared at once; the rest is posted to the handler, which removes dialog 3,
	 * fills the track-info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamInfo metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					// StreamInfo.empty() is compared by identity, so only that very instance
					// counts as no metadata.
					if (metadata == null || metadata == StreamInfo.empty())
					{
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						final String lineSeparator =
							System.getProperty("line.separator");

						// Example: item title "T" with stream title "S" gives "T", two line
						// separators, then "S".
						if (metadata.getStreamTitle().length() > 0)
						{
							trackInfoTitle = trackItem.title + lineSeparator +
								lineSeparator + metadata.getStreamTitle();
						}
						else
						{
							trackInfoTitle = trackItem.title;
						}

						// A serverStatus of 0 shows the offline string and any other value the
						// online one; lines for current and unique listeners, peak, maximum and
						// bitrate follow.
						String onlineStatus = (metadata.serverStatus == 0) ?
							getString(R.string.metadata_status_offline) :
							getString(R.string.metadata_status_online);

						trackInfoShoutcast =
							onlineStatus + lineSeparator +
							getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}

					// Artist, album and year are blanked so values from an earlier track do not
					// show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;

					// Set before showDialog so onPrepareDialog fills the views.
					showingTrackInfo = true;

					showDialog(2);

					hasNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Brings the service's playlist in line with a newly loaded playlist.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		// A service playlist that isSamePlaylist rejects makes the method return without touching
		// the service; with no service playlist at all the new one is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				if (servicePlaylist.isEqualTo(playlist) == false)
				{
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
					{
						return;
					}

					// The service's index is kept if its item is still the playing item; otherwise
					// the playing item is looked up in newPlaylist by indexOf, then by URI.
					// Example: a track that moved is found at its new index; no match leaves -1
					// and the current index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
						AudioItem.isSameTrack(
							servicePlaylist.getItem(index),
							audioService.getCurrentItem()) == false)
					{
						final AudioItem currentItem =
							audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index) == true)
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's playback state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * A BroadcastReceiver that listens for AudioService broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast unless the service plays this playlist, then updates buttons,
		 * blinking, seek bar and title per action, and redraws the list after each state change.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			// Only broadcasts about our own playlist matter here.
			if (isPlayingThisPlaylist() == false)
			{
				return;
			}

			if ("com.meldetec.teloletbusmajulancar.broadcast.STATE_CHANGED".equals(action) == true)
			{
				String state =
						intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.STATE");
				intent.getIntExtra(
					"com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name, which valueOf maps to the enum.
				AudioService.PlaybackState playbackState =
					AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
				// Paused blinks the time; Preparing shows the new title and resets the bar;
				// Playing reruns the seek bar setup and progress loop; Stopped resets bar and
				// time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null)
					{
						blinkController.start();
					}
					break;

				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkController != null && currentTimeView != null)
					{
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					setupSeekBar();

					updatePlayPauseButtons(true);
					if (blinkController != null && currentTimeView != null)
					{
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);

					if (blinkController != null && currentTimeView != null)
					{
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// Stopping clears the title unless it already shows the no_track text.
					if (statusText != null &&
						(statusText.equals(getString(R.string.no_track)) ==
							false))
					{
						setTrackTitle("");
					}

					break;
				}

				final RecyclerView.Adapter adapter =
					trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.meldetec.teloletbusmajulancar.broadcast.POSITION_CHANGED".equals(action) == true)
			{
				// Position broadcasts move the bar only after setupSeekBar has found it.
				if (seekBar != null)
				{
					final int position = intent.getIntExtra(
						"com.meldetec.teloletbusmajulancar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(
						TimeFormatter.format(position));
				}
			}
			else if ("com.meldetec.teloletbusmajulancar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
			{
				String nowPlayingText =
					intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track text; a non-empty one arriving while the
				// service is stopped and another title is shown clears the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null &&
						((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null &&
								(statusText.equals(getString(R.string.no_track)) ==
									false))))
					{
						// Already stopped, so clear the text
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.meldetec.teloletbusmajulancar.broadcast.TRACK_CHANGED".equals(action) == true)
			{
				// Nothing to do when the track changes.
			}
			else if ("com.meldetec.teloletbusmajulancar.broadcast.ERROR".equals(action) == true)
			{
				// Error messages replace the title; a null message leaves it.
				String message =
					intent.getStringExtra(
						"com.meldetec.teloletbusmajulancar.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	} // class AudioServiceReceiver

	/**
	 * statusText is updated even when no view exists, so saved state and the receiver's
	 * comparisons see the latest text.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView =
				(TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Handles results from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_SET".equals(action) == true)
			{
				// Nothing to do.
			}
			else if ("com.meldetec.teloletbusmajulancar.SetRingtoneService.ERROR".equals(action) == true)
			{
				// Nothing to do.
			}
		}
	} // class SetRingtoneReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Nothing to do.
		}
	} // class AudioCacheServiceReceiver

	/**
	 * Handles results from the Audio144629_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED adopts the manager's playlist, applies the stored modes, syncs it into the
		 * service, refreshes list and indicators and saves it; NOT_LOADED falls back to expansion;
		 * EXPANDED adopts without saving; ERROR_EXPANDING stops the spinner.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
			{
				// playSelf is decided against the old playlist, before the field is replaced; a
				// service without any playlist also counts.
				boolean playSelf = false;

				if (audioService != null)
				{
					final Playlist servicePlaylist =
						audioService.getPlaylist();
					if (servicePlaylist == null)
					{
						playSelf = true;
					}
					else
					{
						if (servicePlaylist.isSamePlaylist(playlist) == true)
						{
							playSelf = true;
						}
					}
				}

				final Playlist.RepeatMode nowRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode nowPlaylistMode = getPlaylistMode();

				final Playlist loadedPlaylist =
					Audio144629_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = nowRepeatMode;
					playlist.shuffleMode = nowPlaylistMode;

					// After the sync, playSelf hands the list over again below and resets the
					// resume position.
					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (playSelf == true)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					// Seek bar and blink state are refreshed because the service may now hold this
					// playlist.
					setupSeekBar();

					if (audioService != null && isPlayingThisPlaylist() == true)
					{
						if (audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused)
						{
							if (blinkController != null)
							{
								blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) // Expand instead
			{
				expandPlaylist();
			}
			else if ("com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
			{
				boolean playSelf = false;

				if (audioService != null)
				{
					final Playlist servicePlaylist =
						audioService.getPlaylist();
					if (servicePlaylist == null)
					{
						playSelf = true;
					}
					else
					{
						if (servicePlaylist.isSamePlaylist(playlist) == true)
						{
							playSelf = true;
						}
					}
				}

				final Playlist.RepeatMode nowRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode nowPlaylistMode = getPlaylistMode();

				final Playlist expandedPlaylist =
					Audio144629_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = nowRepeatMode;
					playlist.shuffleMode = nowPlaylistMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (playSelf == true)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The spinner started by expandPlaylist is hidden even when the manager returned
				// no playlist.
				hideProgressIndicator();
			}
			else if ("com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
			{
				// Nothing to do.
			}
			else if ("com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.ERROR".equals(action) == true)
			{
				// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING leads to
				// any action.
				final String statusStr =
					intent.getStringExtra(
						"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					final PlaylistStatus status =
						PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideProgressIndicator();
						break;
					}
				}
			}
		}
	} // class PlaylistManagerReceiver

	private static boolean debugEnabled = true;

	/**
	 * One checker shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
		new AndromoActivity.ParentChecker();
}
