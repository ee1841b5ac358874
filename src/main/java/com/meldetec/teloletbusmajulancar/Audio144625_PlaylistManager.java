package com.meldetec.teloletbusmajulancar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves the current {@link Playlist}
 * and broadcasts the result of each operation.
 */
public class Audio144625_PlaylistManager extends IntentService {
	/**
	 * Helper to centralize the details of {@link Playlist} persistence.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * If a new {@link Playlist} is being constructed, keeps
	 * track of the construction details.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Indicates that an operation has been cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Indicates the state of any operation currently in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Statics/singletons
	
	/**
	 * The current {@link Playlist} in use.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Get reference to the current {@link Playlist}.
	 * @return current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Held statically so the playlist outlives each intent and the service instance, and
		// callers can read it without binding.
		return currentPlaylist;
	}
	
	/**
	 * Set the current {@link Playlist}.
	 * @param newPlaylist the new Playlist to be set
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		// Called on the service's worker thread after a successful load or expansion, before the
		// matching broadcast is sent.
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Check whether a {@link Playlist} is currently being loaded
	 * or expanded.
	 * 
	 * @param context the application context, so we can
	 *   check {@link SharedPreferences}
	 * @return true if currently loading or expanding
	 *   a {@link Playlist}
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status, so it works without a service instance and reports the last
		// updateStatus call even after the service has stopped.
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check whether a {@link Playlist} is currently being expanded.
	 * 
	 * @param context the application context, so we can
	 *   check {@link SharedPreferences}
	 * @return true if currently in the process of expanding
	 *   a {@link Playlist}
	 */	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check whether a {@link Playlist} is currently being saved
	 * or expanded.
	 * 
	 * @param context the application context, so we can
	 *   check {@link SharedPreferences}
	 * @return true if currently in the process of saving or
	 *   expanding a {@link Playlist}
	 */	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Load a persisted {@link Playlist}, unless it is older than
	 * the given age, and record the outcome in the status.
	 * 
	 * @param filename the file containing the {@link Playlist} to
	 *   be loaded
	 * @param maxAgeInMilliseconds the number of milliseconds the
	 *   {@link Playlist} may age; not checked if not positive
	 * @return the loaded {@link Playlist}, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist loadedPlaylist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the time spent reading the file is not counted in the
				// age.
				long currentTime = System.currentTimeMillis();
				
				//
				// Load the file
				//
				playlistFile.load(this, filename);

				//
				// Don't load stale Playlist files
				//
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Cancelled or failed: nothing to return; a failure ends ERROR_LOADING
					if (playlistFile.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with a maximum of 86400000 ms and a file stamped 25 hours ago, age
					// is 90000000 and the playlist is STALE.
					long age = currentTime - playlistFile.timestamp;
					
					//
					// Plausibility check against time travel
					//
					if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
						// A negative age means the stored timestamp is in the future and is
						// treated as stale too; a maximum of zero or less skips both checks.
						updateStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set only if readPlaylist returns without throwing; an
						// IOException from it leads to ERROR_LOADING instead.
						loadedPlaylist = playlistFile.readPlaylist(this);
						
						// Successful reload
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException nfe) {
				// No Playlist found
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// FileNotFoundException is a subclass of IOException and is caught first, so only
				// other I/O failures reach this branch.
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when cancelled, failed, stale, missing or unreadable; on cancel the status is left
		// as the caller set it.
		return loadedPlaylist;
	}
		
	/**
	 * Save a {@link Playlist} to a file and broadcast the result.
	 * @param playlist Playlist to be saved
	 * @param filename name of file to store serialized {@link Playlist}
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		// A null playlist, a null filename or an empty filename is an error: the status becomes
		// ERROR_SAVING and an error broadcast is sent.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					// The status is stored before the broadcast, so a receiver calling readStatus
					// sees SAVED.
					updateStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		
		//
		// If there was a problem saving the Playlist,
		// update the status and broadcast a message.
		//
		if (error) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			// Save errors carry only the filename, which may be null, and never a playlist id.
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Read the current {@link PlaylistStatus} from the
	 * shared preferences.
	 * @param context the application context, so we can
	 *   check {@link SharedPreferences}
	 * @return the status read from {@link SharedPreferences}
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// updateStatus always stores a constant's name(), which valueOf maps back; any other
			// stored string makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Set the current {@link PlaylistStatus} in the shared
	 * preferences. This is the current status of any operation
	 * in progress.
	 * 
	 * @param status the {@link PlaylistStatus} to be persisted
	 */
	private void updateStatus(PlaylistStatus status) {
		// The field supplies the STATUS extra of broadcasts; the preference lets static callers
		// read the same value.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error when attempting to do something to
	 * a {@link Playlist} file.
	 * 
	 * @param filename the filename of the file where the
	 *   {@link Playlist} is/should be persisted
	 * @param playlistId the id of the affected {@link Playlist}
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the moment of the error, so receivers can tell which operation
		// failed and how.
		broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	//
	// SERVICE METHODS
	//
	
	/**
	 * Default constructor.
	 */
	public Audio144625_PlaylistManager() {
		// Names the worker thread; intents are handled on it one at a time, in arrival order.
		super("Audio144625_PlaylistManager");
	}
	//
	// LIFECYCLE EVENT HANDLERS
	//
	/**
	 * Service lifecycle event: the service is being created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Service lifecycle event: the service is being destroyed.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only file loads still pending or running are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.StorageState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	//
	// EVENT HANDLING
	//
	/**
	 * Handle a requested action on the service's worker thread.
	 * 
	 * @param intent Action to be handled
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
				// read.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day
				long stalenessMillisecs = intent.getLongExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist loadedPlaylist = null;
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, stalenessMillisecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. cancelled is never reset,
					// so once set it holds for every later intent this instance handles.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						// Error loading Playlist: notify caller
						Intent broadcast = new Intent();
						// The STATUS extra tells the receiver whether the file was stale, missing
						// or unreadable.
						broadcast.setAction("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					} else {
						// Successful load: notify caller
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// get the new playlist.
							setCurrentPlaylist(loadedPlaylist);
							broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if ("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = Audio144625_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// Get identifiers for files, titles, descriptions and track types to add to Playlist
					int filesId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String extendedFileName = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than the empty string; a null
					// filename still passes here, and savePlaylist then reports ERROR_SAVING.
					boolean saveChanges = (!"".equals(extendedFileName)) ? intent.getBooleanExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					// Set by a CANCEL seen in onStartCommand before this intent's work began.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {				
							// Set up reference to Playlist Expander, in case we need to cancel
							playlistExpander = 
								new Playlist.PlaylistBuilder(playlistToExpand.id, 
										playlistToExpand.title);
							if (playlistExpander != null) {
								// Each resource id must name a string array; the default 0 names
								// no resource, and getStringArray throws
								// Resources.NotFoundException for it, which ends ERROR_EXPANDING.
								try {
									String files[] = resources.getStringArray(filesId);
									String titles[] = resources.getStringArray(titlesId);
									String descriptions[] = resources.getStringArray(descriptionsId);
									String types[] = resources.getStringArray(typesId);
									// The builder starts from the id and title only, so the remaining
									// metadata is copied across before tracks are added.
									playlistExpander.description = playlistToExpand.description;
									playlistExpander.source = playlistToExpand.source;
									playlistExpander.creator = playlistToExpand.creator;
									playlistExpander.version = playlistToExpand.version;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
								} catch (Resources.NotFoundException e) {
									// expandedPlaylist stays null
								}
							}
						}
					}
					// Cancellation outranks failure: a cancelled expander is reported as
					// CANCELLED_EXPANDING even when expandedPlaylist is null.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);				
					} else {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers see the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// Runs after the EXPANDED broadcast, so the status moves on to SAVED or
						// ERROR_SAVING afterwards.
						if (saveChanges) {
							savePlaylist(expandedPlaylist, extendedFileName);
						}
					}
				} else {
					// With no current playlist there is nothing to expand; the error carries
					// neither filename nor id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);				
				}
			} else if ("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio144625_PlaylistManager.getCurrentPlaylist(), filename);
			} else if ("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			} else {
				// IGNORE
			}
		}
	}
	
	/**
	 * Override the default implementation so we can capture a cancel
	 * signal in a timely manner.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
		// effect while onHandleIntent is still busy with earlier work.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.StorageState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy cancelling any remaining
				// pending or running work.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
