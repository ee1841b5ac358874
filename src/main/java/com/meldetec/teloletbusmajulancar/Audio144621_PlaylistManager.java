/*
 * Runs playlist work on a background worker. LOAD reads a playlist file if it is fresh enough,
 * EXPAND builds a new playlist from the current one plus tracks from string-array resources and
 * can save it, and SAVE writes the current playlist to a file. The working playlist sits in a
 * static field, so EXPAND and SAVE act on whatever LOAD or setCurrentPlaylist last stored. Each
 * status change is persisted to shared preferences for the static queries, and outcomes are
 * announced by broadcasts. CANCEL is caught in onStartCommand.
 */
package com.meldetec.teloletbusmajulancar;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio144621_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; it is replaced on a successful load or
	 * expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so later LOAD and
	 * EXPAND intents handled by the same instance report a cancellation.
	 */
	private volatile boolean cancelled;

	public Audio144621_PlaylistManager() {
		super("Audio144621_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long ageMillisecs) {

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();

		if (playlistLoader != null) {
			try {

				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// A cancelled load returns null and leaves the status at LOADING; a failed one
				// ends ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

					long lastModified = playlistLoader.timestamp;
					long diff = currentTime - lastModified;

					// A non-positive age accepts any file, and a timestamp in the future counts as
					// stale. Example: with the default one-day limit of 86,400,000 ms, a file
					// written two hours earlier has diff 7,200,000 and is read as FRESH. A stale
					// file is not read at all, so null is returned.
					if (ageMillisecs <= 0 || (diff >= 0 && diff <= ageMillisecs)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than an instance field, so it can be queried from outside
	 * the service. valueOf throws IllegalArgumentException if the stored text is not a constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.meldetec.teloletbusmajulancar.Audio144621.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						preferences.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);

			if (playlistLoader == null) {
				return;
			}

			try {

				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent successIntent = new Intent();
				successIntent.setAction("com.meldetec.teloletbusmajulancar.Audio144621.PlaylistManager.broadcast.PLAYLIST_SAVED");
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				successIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(successIntent);

				// Returning here keeps a successful save from falling through to the error path
				// below; an IOException does fall through.
				return;

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {

		// commit writes synchronously, so the new status is in preferences before this method
		// returns and the static queries see it.
		this.status = status;

		SharedPreferences preferences = getSharedPreferences("com.meldetec.teloletbusmajulancar.Audio144621.PlaylistManager",
				MODE_PRIVATE);

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent errorIntent = new Intent();

		errorIntent.setAction("com.meldetec.teloletbusmajulancar.Audio144621.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the current status, so callers set the failure status before calling this.
		errorIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			errorIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish; only a pending or running load is flagged as
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			// handle actions
			if ("com.meldetec.teloletbusmajulancar.Audio144621.PlaylistManager.action.LOAD".equals(action)) {

				// Set before the filename check, so status queries report loading for the whole
				// attempt.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				final long ageMillisecs = intent.getLongExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {

					final Playlist playlist = this.loadPlaylist(filename, ageMillisecs);

					// A cancelled expander left over from an earlier EXPAND in this instance also
					// turns this load into a cancellation.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {

							Intent successIntent = new Intent();

							successIntent.setAction("com.meldetec.teloletbusmajulancar.Audio144621.PlaylistManager.broadcast.PLAYLIST_LOADED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;

							successIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(successIntent);
						}
					} else {

						Intent errorIntent = new Intent();

						errorIntent.setAction("com.meldetec.teloletbusmajulancar.Audio144621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status says why: STALE, NOT_FOUND or ERROR_LOADING.
						errorIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS", status.name());
						errorIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(errorIntent);
					}
				} else {
					// A null or empty filename fails at once, without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.meldetec.teloletbusmajulancar.Audio144621.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on whatever playlist is current; with none, it ends in
				// ERROR_EXPANDING and an error broadcast with no ids.
				Playlist basePlaylist = currentPlaylist;

				if (basePlaylist != null) {

					final String basePlaylistId = basePlaylist.id;
					// A missing id extra becomes 0, which getStringArray cannot resolve and throws
					// on; the expansion then ends ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME");
					// Saving also needs the extra set to true; savePlaylist checks the filename
					// again, including for null.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;

					// A CANCEL that arrived earlier stops the expansion before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {

						Resources resources = getResources();

						if (resources != null) {

							playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);

							if (playlistExpander != null) {

								try {
									// All four arrays are read before any metadata is copied, so a
									// missing resource leaves expandedPlaylist null and the result
									// is ERROR_EXPANDING.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									playlistExpander.description = basePlaylist.description;
									playlistExpander.info = basePlaylist.info;
									playlistExpander.creator = basePlaylist.creator;
									playlistExpander.artwork = basePlaylist.artwork;

									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// expandedPlaylist stays null
								}
							}
						}
					}

					// A cancel during the build takes precedence over a built playlist.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// broadcast expanded playlist (if any)
						if (expandedPlaylist != null) {

							Intent successIntent = new Intent();

							successIntent.setAction("com.meldetec.teloletbusmajulancar.Audio144621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before broadcasting, as in the load path.
							currentPlaylist = expandedPlaylist;

							successIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							sendBroadcast(successIntent);
						}
						// save expanded playlist to file if requested
						if (saveAfterExpanding) {
							// The save moves the status on from EXPANDED to SAVED or ERROR_SAVING
							// and sends its own broadcast.
							this.savePlaylist(expandedPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.meldetec.teloletbusmajulancar.Audio144621.PlaylistManager.action.SAVE".equals(action)) {

				// SAVE writes whatever playlist is current; without one, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME");

				this.savePlaylist(currentPlaylist, filename);
			} else if ("com.meldetec.teloletbusmajulancar.Audio144621.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
		// works through queued intents one at a time. CANCEL must therefore be handled here to
		// reach work that is already running.
		if (intent != null && "com.meldetec.teloletbusmajulancar.Audio144621.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stops the service; the flags set above make the step in progress report a
			// cancellation when it checks them.
			stopSelf();
		}

		// CANCEL is still passed on and queued, and onHandleIntent does nothing with it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}
}
