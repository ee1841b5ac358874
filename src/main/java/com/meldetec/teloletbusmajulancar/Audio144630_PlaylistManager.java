/*
 * An IntentService that loads a playlist file, expands the loaded playlist from string-array
 * resources and saves it back, one queued intent at a time on its worker thread. The result of
 * each job goes out as a broadcast. A LOAD puts its result in the static loadedPlaylist, an EXPAND
 * reads that playlist and replaces it with the expanded one, and a SAVE writes whatever is there,
 * so these actions depend on arriving in that order. Every status change is also written to
 * SharedPreferences, so other components can poll progress through readStatus and its helpers. A
 * CANCEL is handled on the main thread as soon as it arrives, by flagging the worker's current
 * file or builder.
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

public class Audio144630_PlaylistManager extends IntentService {

    /**
     * Private preferences file and key holding the last PlaylistStatus name; setStatus writes it
     * and readStatus reads it back, so both must keep using the same two strings.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_ERROR = "com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours, the maximum age used by LOAD when the intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_IN_MILLISECS = 86400000L;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * write them, while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance of the service and by other classes through getPlaylist and
     * setPlaylist; it changes only after a successful LOAD or EXPAND, or through setPlaylist.
     */
    private static Playlist loadedPlaylist;

    static Playlist getPlaylist() { return loadedPlaylist; }
    static void setPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    public Audio144630_PlaylistManager() {
        super("Audio144630_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A write already in progress is left to finish, so the saved file is not cut short; only
        // loads and expansions are stopped here.
        if ((status != PlaylistStatus.SAVING) // Prevent interaction with SAVING-state
                && (playlistFile != null)
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL must act here rather than in onHandleIntent, because the worker runs queued
            // intents one by one and would reach this intent only after the job it is meant to
            // stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.StorageState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The intent, CANCEL included, is still queued; onHandleIntent later receives CANCEL and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A maxAge of zero or less turns the age check off in loadPlaylist.
                final long maxAgeInMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_IN_MILLISECS);
                // A null or empty filename never reaches loadPlaylist and is reported as
                // ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    // Load playlist from the specified file
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked before the result, so a playlist that was read in
                    // full is still dropped and loadedPlaylist keeps its old value.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // If the playlist file exists and was loaded correctly, there is
                        // a non-null Playlist object here
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // The status sent here was set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the loaded playlist; save it immediately to a file if specified and if the
                // "save-after-expanding" flag is set
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a setPlaylist call during
                // expansion does not change which playlist is expanded.
                final Playlist incompletePlaylist = loadedPlaylist;
                if (incompletePlaylist != null) {
                    String playlistId = incompletePlaylist.id;
                    // All four ids must be supplied. The default 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it: ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string test; with the
                    // flag set, savePlaylist then rejects null and broadcasts ERROR_SAVING after
                    // EXPANDED.
                    final boolean doSavePlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this job started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        return;
                    } else if (incompletePlaylist != null) {
                        // Build the expanded playlist from the string-array resources
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while addTracks or build is running.
                            playlistExpander = new Playlist.PlaylistBuilder(incompletePlaylist.id, incompletePlaylist.title);
                            if (playlistExpander != null) {
                                try {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Created and modified dates, expand option and flags are
                                    // copied across, so the expanded playlist keeps the metadata
                                    // of the playlist it replaces.
                                    playlistExpander.initialCreatedDate = incompletePlaylist.created;
                                    playlistExpander.initialModifiedDate = incompletePlaylist.modified;
                                    playlistExpander.expandOption = incompletePlaylist.expandOption;
                                    playlistExpander.flags = incompletePlaylist.flags;
                                    expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions,
                                            trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // expandedPlaylist stays null
                                }
                            }
                        }
                    }
                    // A builder cancelled from the main thread is reported as CANCELLED_EXPANDING
                    // even if build still returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // If the playlist was expanded correctly, there is
                        // a non-null Playlist object here
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(i);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then either SAVED or an ERROR_SAVING error.
                        if (doSavePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the loaded (possibly expanded) playlist to a file
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever loadedPlaylist holds at this moment; if no LOAD or EXPAND has
                // succeeded yet it is null, which ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null whenever the playlist is not read. The reason is left in status, except when
     * the load is cancelled, where status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // The field is replaced on each load so that CANCEL and onDestroy act on the file
        // currently being read.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so the time spent loading does not add to the
                // file's measured age.
                final long currentTimestamp = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long playlistAge = currentTimestamp - playlistFile.timestamp;
                    // A negative age, meaning a file timestamp later than now, counts as stale
                    // unless the check is off. Example: maxAge 86400000 and a file 90000000 ms old
                    // gives STALE, and null is returned.
                    if ((maxAge <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAge))) {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a successful write broadcasts SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException from write all reach the ERROR_SAVING status and error broadcast
     * at the end.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
            // Save the playlist to the specified file
            setStatus(PlaylistStatus.SAVING);
            // The new file object is kept in the field, but onDestroy skips it because status is
            // SAVING.
            playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read status
        // right after this call.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, newStatus.name());
                // commit writes synchronously, so the new status is on disk before the next step
                // of the job runs and before any broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored name goes through valueOf,
     * which throws IllegalArgumentException for a string that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            currentStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * Reads the persisted status, so it reflects the last job of any instance, not only a running
     * one.
     */
    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    /**
     * True only for the two in-progress states LOADING and EXPANDING; finished or failed states
     * return false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while SAVING or EXPANDING is the last recorded status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * The current status is always sent, while filename and playlist id are added only when
     * non-null, so receivers must cope with either extra being absent (an EXPAND with no loaded
     * playlist sends neither).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }
}
