/*
 * Runs playlist jobs on a background queue, one intent action each: loading a stored playlist
 * under an age limit, expanding the current playlist with tracks from string-array resources, and
 * saving it to a file. Results go out as broadcasts carrying the file name, playlist id or status
 * name. A loaded or expanded playlist becomes the static current playlist, which other code reads
 * through getCurrentPlaylist. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static helpers can report progress without a service
 * instance. A cancel intent arrives on the main thread, where it sets a flag and cancels the
 * active file job or builder; the worker checks these after loading or expanding.
 */
package com.meldetec.teloletbusmajulancar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio144628_PlaylistManager extends IntentService {
	/**
	 * Set on the worker thread by loadPlaylist and savePlaylist, and read on the main thread by
	 * onStartCommand and onDestroy to cancel it; volatile makes the new object visible across
	 * those threads.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Builder for the running expansion, assigned on the worker thread so the main thread can
	 * cancel it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand; onHandleIntent checks it to report a cancelled load or
	 * expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value persisted by writeStatus; broadcastError and the not-loaded broadcast
	 * read it, so it must be written before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFS_NAME = "com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager";
	/**
	 * One playlist shared by every service instance and by package code through the static
	 * accessors; the load and expand paths replace it.
	 */
	private static Playlist currentPlaylist;
	
	public static final String EXTRA_FILENAME = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS";
	public static final String ACTION_LOAD = "com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.ERROR";
	
	public Audio144628_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio144628_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	/**
	 * Reads the persisted status so components outside the service can see progress. The stored
	 * string is always written from PlaylistStatus.name(); any other value would make valueOf
	 * throw IllegalArgumentException. With no stored entry, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return value;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the decoded playlist only if the file loads without cancel or failure and is young
	 * enough; otherwise it returns null and records why. A cancel that is not a failure writes no
	 * status here, so onHandleIntent must detect it. The time is taken before the load, so the
	 * load's own duration does not count toward the age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist decodedData = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) try {
			long currentTime = System.currentTimeMillis();
            loader.load(this, fileName);
			if (!(loader.isCancelled() || loader.hasFailed())) {
				long age = currentTime - loader.timestamp;
				// A maxAge of zero or less disables the age check. With the default 86,400,000 ms,
				// a file stamped 90,000,000 ms earlier fails and is STALE. A timestamp later than
				// the current time gives a negative age, which is also STALE.
				if (maxAge <= 0 || ( age >= 0 && age <= maxAge )) {
					decodedData = loader.readPlaylist(this);
					writeStatus(PlaylistStatus.FRESH);
				}
				else writeStatus(PlaylistStatus.STALE);
			}
			else if (loader.hasFailed()) writeStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch (FileNotFoundException e) {
			writeStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_LOADING);
		}
		return decodedData;
	}
	
	/**
	 * A null playlist or a null or empty file name fails with ERROR_SAVING before any file work.
	 * On success it broadcasts PLAYLIST_SAVED with the file name; write errors end as ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// Marks SAVING before the write, so onDestroy leaves this loader uncancelled and the
			// write can finish.
			writeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) return;
			try {
				loader.write(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			}
			catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Reports the failure kind through the current status field, so each caller writes the status
	 * first. The file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here; a pending or running load is stopped by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * The field is updated before the preferences write, so a broadcast sent right after sees the
	 * new value. commit() writes synchronously, so readStatus reflects the change once this
	 * returns.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	writeStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// The default age limit is 24 hours, 86,400,000 ms; a caller can pass zero or less
            	// to accept any age.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            	if (fileName == null || "".equals(fileName)) {
            		writeStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            	}
            	else {
            		final Playlist currentPlaylist = loadPlaylist(fileName, maxAge);
            		// Cancellation is checked before the result, so a playlist loaded just before
            		// a cancel is discarded and reported as CANCELLED_LOADING.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		writeStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(fileName, null);
            		}
            		else if (currentPlaylist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
            		}
            		else if (currentPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						setCurrentPlaylist(currentPlaylist);
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
            		}
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	writeStatus(PlaylistStatus.EXPANDING);
            	final Playlist currentPlaylist = getCurrentPlaylist();
            	if (currentPlaylist == null) {
            		writeStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	else {
            		// Taken before expansion so error broadcasts carry the id of the playlist that
            		// was asked for.
            		final String playlistId = currentPlaylist.id;
            		// Callers must supply all four array resource ids; one that names no array ends
            		// ERROR_EXPANDING. The arrays are passed to addTracks together.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            		// An empty file name turns saving off. A null name with the flag set still
            		// reaches savePlaylist, which then fails with ERROR_SAVING.
            		final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		Playlist expandedPlaylist;

            		// A cancel that arrived before expansion started ends the request here,
            		// without building.
            		if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
            		}
            		else if (currentPlaylist == null) {
            			expandedPlaylist = null;
            		}
            		else {
						Resources res = getResources();
						if (res == null) expandedPlaylist = null;
						else {
		                	// The builder gets the id and title here; the other metadata is copied
		                	// below so the expanded playlist keeps the original description,
		                	// version, creator and source.
		                	expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
		                	if (expander == null) expandedPlaylist = null;
		                	else {
		                		try {
			                		final String[] files = res.getStringArray(filesResId);
			                		final String[] titles = res.getStringArray(titlesResId);
			                		final String[] descriptions = res.getStringArray(descriptionsResId);
			                		final String[] trackTypes = res.getStringArray(trackTypesResId);
			                		expander.description = currentPlaylist.description;
			                		expander.version = currentPlaylist.version;
			                		expander.creator = currentPlaylist.creator;
			                		expander.source = currentPlaylist.source;
			                		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		                		} catch (Resources.NotFoundException e) {
		                			expandedPlaylist = null;
		                		}
		                	}
						}
            		}
                	// Cancellation takes precedence over a null result, so a build stopped by
                	// onStartCommand reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                	if (expander != null && expander.isCancelled()) {
                		writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	else if (expandedPlaylist == null) {
                		writeStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	else {
                		writeStatus(PlaylistStatus.EXPANDED);
                		if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
                		}
                		// Saving runs after the EXPANDED broadcast, so listeners first see
                		// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                		if (saveAfterExpanding) savePlaylist(expandedPlaylist, fileName);
                	}
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// Marks SAVING before the current playlist is read; savePlaylist then writes
            	// SAVING again or ERROR_SAVING.
            	writeStatus(PlaylistStatus.SAVING);
             	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(getCurrentPlaylist(), fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Handled by onStartCommand, no need to do anything here
            }
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can cancel a job the worker thread is still running. The
		// cancel intent is still passed to super and queued, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			// Sets the state directly, as onDestroy does, rather than calling a cancel method.
			if (this.loader != null) this.loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
			if (this.expander != null) this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
