/*
 * Runs playlist load, expand and save jobs in a background IntentService, one intent at a time,
 * and reports each result as a broadcast in the DEFAULT category. Every job step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * progress through the static helpers. A loaded or expanded playlist goes into a static field that
 * EXPAND and SAVE read later, so a load or expand must come before them. A CANCEL intent is
 * handled in onStartCommand, which marks the running file or builder as cancelled while the worker
 * thread is still busy.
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

public class Audio144626_PlaylistManager
extends IntentService {

    /**
     * Set to true only by a CANCEL intent; nothing here clears it, so it holds for the rest of
     * this service instance and makes any later LOAD or EXPAND end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; EXPAND and SAVE read it back.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it; it
     * mirrors the STATUS value kept in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the file of the load or save in progress so that onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Holds the builder of the expansion in progress so that a cancel can reach it from the main
     * thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // constructors

    public Audio144626_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio144626_PlaylistManager");
    }

    // instance methods

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * On teardown, a pending or running load and expansion are marked cancelled; while the status
     * is SAVING, the file is left untouched so a save is not cut off.
     */
    @Override
    public void onDestroy() {

        // cancel playlistFile
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.StorageState.CANCELLED;
                }
            }
        }

        // cancel playlistExpander
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, which processes queued intents one by one; a null
     * intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            // LOAD PLAYLIST ==============================================================

            if ("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is stored first so pollers such as isLoadingOrExpanding see the job
                // before any file work starts.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME");
                // With no extra, a file may be at most 86400000 ms old, which is 24 × 60 × 60 ×
                // 1000, one day.
                long maxAgeMillisecs = intent.getLongExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty name ends the job at once; with a null name the error
                // broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load returns and wins even if a playlist
                    // was read, so the current playlist is then left unchanged.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The current playlist is replaced before the broadcast is sent,
                                // so receivers that call getCurrentPlaylist see the new one; the
                                // status stays FRESH as loadPlaylist set it.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING when the file was empty.
                            broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            }

            // EXPAND PLAYLIST ====================================================

            else if ("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist set by an earlier LOAD or EXPAND; without
                // one, the job ends with ERROR_EXPANDING and an error broadcast with no extras.
                Playlist currrentPlaylist = getCurrentPlaylist();

                if (currrentPlaylist != null) {

                    String playlistID = currrentPlaylist.id;
                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id, and getStringArray throws for it, which ends ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME gives null, and !"".equals(null) is true, so with
                    // SAVE_AFTER_EXPANDING set the save is still attempted and then ends as
                    // ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename);
                    saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist;

                    // Checked before any resources are read, so a cancel sent earlier skips the
                    // whole expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currrentPlaylist.id);
                        return;
                    } else if (currrentPlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {

                            // The new builder keeps the id and title of the current playlist and
                            // takes the other metadata below from it, while the tracks come from
                            // the four resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(currrentPlaylist.id, currrentPlaylist.title);
                            if (playlistExpander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.description = currrentPlaylist.description;
                                    playlistExpander.creator = currrentPlaylist.creator;
                                    playlistExpander.category = currrentPlaylist.category;
                                    playlistExpander.artwork = currrentPlaylist.artwork;
                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancel of the builder takes precedence over a built playlist, so a
                    // cancelled expansion never replaces the current playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {

                        // EXPANDED is stored before the broadcast; a following save moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // Saving runs in the same job, after the EXPANDED broadcast, so
                            // receivers get that broadcast and then a SAVED or ERROR broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // SAVE PLAYLIST ====================================================

            else if ("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; when there is none, or the filename is
                // missing, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME"));
            }

            // CANCEL OPERATION ====================================================

            else if ("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so CANCEL takes
     * effect while the worker thread is still inside a job; the CANCEL intent is still passed to
     * super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && "com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.StorageState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy once the system tears it down.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Checks its inputs, writes the playlist through a new PlaylistFile using this service as the
     * context, and finishes with either a SAVED broadcast or an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            // Set again here because the EXPAND path calls this method after storing EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException exc) {
                    exc.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh, with status FRESH. Otherwise it
     * returns null with STALE, NOT_FOUND or ERROR_LOADING, or with LOADING left in place when the
     * file was cancelled without failing, and the caller then stores CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {

                    long durationMillisecs = now - playlistFile.timestamp;
                    // For example, with a max age of 86400000 and a timestamp 25 hours old, the
                    // age is 90000000, so the file is STALE. A timestamp in the future gives a
                    // negative age and is also STALE, and a max age of 0 or less turns the check
                    // off.
                    if (maxAgeMillisecs > 0 && (durationMillisecs < 0 || durationMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exc) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // instance methods -- private -----------------------------------------

    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // commit writes synchronously, so loadStatus sees the new value as
        // soon as this returns.
        SharedPreferences sharedPrefs = getSharedPreferences("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {

            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

            if (sharedPrefsEditor != null) {

                sharedPrefsEditor.putString("STATUS", status.name());

                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the status first; filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    // class methods ------------------------------------------------------------------------------

    static PlaylistStatus loadStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = wrapper.getSharedPreferences("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The value comes from preferences, so it reflects the last status written, even one written
     * by an earlier run of the process.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (loadStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = loadStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = loadStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Plain static access with no locking; the worker thread writes it, and receivers of the
     * broadcasts read it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
