/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that other code reads and replaces through
 * getLoadedPlaylist and setLoadedPlaylist. Each step records a PlaylistStatus in a volatile field
 * and in a private SharedPreferences entry, so other components can poll progress through
 * readStatus and the isX helpers without binding to the service. Results go out as broadcasts in
 * the DEFAULT category: a success action per operation, PLAYLIST_NOT_LOADED for a load that yields
 * nothing, and ERROR otherwise. Expansion rebuilds from the playlist already held in
 * loadedPlaylist plus four string-array resources, and can chain a save. A CANCEL intent is acted
 * on in onStartCommand, which flags the file and builder objects held in storage and expander.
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

public class Audio144624_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance; it changes only on a successful load or
   * expansion, or through setLoadedPlaylist, and is null until then.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing clears it, so later LOAD or EXPAND intents handled by the same instance also end as
   * cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Holds the most recent builder so onStartCommand and onDestroy can cancel it from another
   * thread; a builder left cancelled from an earlier expansion also makes a later load count as
   * cancelled.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
   * it into their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the most recent file object, replaced on every load or save, so a cancel can reach the
   * one in progress.
   */
  private volatile Playlist.PlaylistFile storage;
  
  /**
   * IntentService uses the name passed here for its worker thread.
   */
  public Audio144624_PlaylistManager()
  {
    super("Audio144624_PlaylistManager");
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  /**
   * Reads the header first and reads the body only when it is young enough. Returns null when the
   * file is missing, unreadable, stale, cancelled or failed. Cancelled sets no status, so the
   * caller's LOADING stays; failed sets ERROR_LOADING. Example: with max age 86400000 and a file
   * stamped 90000000 ms ago, the result is STALE. A timestamp in the future is also stale.
   */
  private Playlist loadPlaylist(String filename, long ageMillisecs)
  {
    Playlist playlist = null;
    storage = new Playlist.PlaylistFile();
    if (storage != null) {
      try
      {
        // The clock is read before the header is loaded, so time spent reading does not add to the
        // file's age.
        long currentTime = System.currentTimeMillis();
        storage.load(this, filename);
        if ((!storage.isCancelled()) && (!storage.hasFailed()))
        {
          long age = currentTime - storage.timestamp;
          // a non-positive maximum age accepts any saved playlist
          if ((ageMillisecs > 0L) && ((age < 0L) || (age > ageMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = storage.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (storage.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted value rather than the field, so it works from any component, even when no
   * service instance exists; a missing key gives UNKNOWN. Only setStatus writes the key, using
   * name(), so valueOf gets a constant name back.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager", Context.MODE_PRIVATE);
    return (preferences != null) && (preferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
        : status;
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING; an
   * IOException from the write falls through to the same tail after printing its trace.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The file object is kept in storage so onDestroy can see it, although it leaves a save in
      // SAVING running.
      storage = new Playlist.PlaylistFile(playlist);
      if (storage == null) {
        return;
      }
      try
      {
        storage.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent successIntent = new Intent();
        successIntent.setAction("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.PLAYLIST_SAVED");
        successIntent.addCategory("android.intent.category.DEFAULT");
        successIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(successIntent);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously on the worker thread, so the value is stored before the next step
   * runs and later readStatus calls see it.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra comes from the field, so callers set the error status first, as each call
   * site here does.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      errorIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }
  
  /**
   * These helpers reflect the last persisted status, which stays in place after the service stops
   * until the next setStatus.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // a running save is left to finish
    if ((status != PlaylistStatus.SAVING) && (storage != null) && ((storage.isPending()) || (storage.isRunning()))) {
      storage.state = Playlist.PlaylistFile.StorageState.CANCELLED;
    }
    // Unlike storage, the builder is cancelled whatever the current status.
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Used as a flag: 1 means save once expansion succeeds.
    int saveAfterExpanding = 0;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME");
        // Without the extra the maximum age is one day.
        long maxAgeMillisecs = intent.getLongExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Checked after the read, so a CANCEL that arrives while loading drops even a playlist
          // that was read, and CANCELLED_LOADING replaces the status loadPlaylist set.
          if ((!cancelled) && ((storage == null) || (!storage.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent successIntent = new Intent();
                successIntent.setAction("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.PLAYLIST_LOADED");
                successIntent.addCategory("android.intent.category.DEFAULT");
                // Stored before the broadcast so receivers can fetch it at once with
                // getLoadedPlaylist; the status stays FRESH from loadPlaylist.
                loadedPlaylist = playlist;
                successIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(successIntent);
              }
            }
            else
            {
              // Carries the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              errorIntent.addCategory("android.intent.category.DEFAULT");
              errorIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS", status.name());
              errorIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(errorIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          // A missing or empty filename never reaches loadPlaylist.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.action.EXPAND".equals(action))
      {
        // Missing resource-id extras default to 0, which names no array: ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        // The local copy keeps the base fixed even if setLoadedPlaylist runs during expansion.
        Playlist basePlaylist = loadedPlaylist;
        if (basePlaylist != null)
        {
          String playlistId = basePlaylist.id;
          int filesResId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, since the empty-string check is false for null;
          // savePlaylist then ends that case as ERROR_SAVING.
          if ((!"".equals(filename))
              && (intent.getBooleanExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = 1;
          }
          Playlist expandedPlaylist;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else if (basePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder starts from the base's id and title only, so the base's own tracks are
              // not carried over: the tracks come only from the resource arrays.
              expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
              if (expander != null)
              {
                try
                {
                  // getStringArray throws Resources.NotFoundException for an unknown id, which the
                  // catch turns into a null result and so ERROR_EXPANDING.
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  expander.creator = basePlaylist.creator;
                  expander.version = basePlaylist.version;
                  expander.description = basePlaylist.description;
                  expander.artwork = basePlaylist.artwork;
                  expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
                catch (Resources.NotFoundException e)
                {
                  expandedPlaylist = null;
                }
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Cancellation is tested first, so a cancelled builder ends as CANCELLED_EXPANDING even
          // when build returned a playlist.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent successIntent = new Intent();
              successIntent.setAction("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              successIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the loaded one before the broadcast, so receivers
              // reading getLoadedPlaylist get the new one.
              loadedPlaylist = expandedPlaylist;
              successIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(successIntent);
            }
            // The save runs after EXPANDED is broadcast, moving the status on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding != 0) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again itself; with no playlist loaded it ends as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        "com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // cancelling is handled here, since queued intents wait behind the running one
    if ((intent != null) && ("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (storage != null) {
        storage.state = Playlist.PlaylistFile.StorageState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf ends the service, so onDestroy runs its own cancel checks as well.
      stopSelf();
    }
    // The CANCEL intent is still handed to super, so it is queued and later reaches
    // onHandleIntent, where no branch acts on it.
    return super.onStartCommand(intent, flags, startId);
  }
}
