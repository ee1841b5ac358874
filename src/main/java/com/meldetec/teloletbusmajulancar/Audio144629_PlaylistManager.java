/*
 * Loads, expands and saves one playlist on the IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions, and reports each outcome as a broadcast. Every state
 * change goes through setStatus, which keeps it in a field and in private shared preferences, so
 * the static getStatus helpers can read it from any context. A loaded or expanded playlist is held
 * in the static currentPlaylist, so EXPAND and SAVE need an earlier LOAD, EXPAND or setPlaylist.
 * CANCEL is intercepted in onStartCommand on the main thread, where it marks the storage and
 * builder objects that the worker may still be using.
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

public class Audio144629_PlaylistManager extends IntentService
{
	/**
	 * File object of the latest load or save; volatile so the worker's assignment is visible to
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistFile   storage  = null;
	/**
	 * Builder of the latest expansion, cancelled from the main thread in the same way as storage.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set only by a CANCEL intent and never reset here, so later LOAD and EXPAND intents on this
	 * instance also end as cancelled.
	 */
	private volatile boolean                 cancelled;
	/**
	 * Mirrors the last setStatus value; broadcastError and the PLAYLIST_NOT_LOADED extra read it.
	 */
	private volatile PlaylistStatus          status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance of the service in the process; it is replaced only
	 * on a successful load or expansion, or by setPlaylist.
	 */
	private static Playlist currentPlaylist = null;


	public Audio144629_PlaylistManager()
	{
		super("Audio144629_PlaylistManager");
	}


	/**
	 * Returns the playlist only when the file loads and is young enough, otherwise null with
	 * status FRESH, STALE, NOT_FOUND or ERROR_LOADING telling why. Example: maxAge 86400000 and a
	 * file stamped 172800000 ms ago gives age greater than maxAge, so STALE. A future timestamp
	 * gives a negative age and is also STALE unless maxAge is non-positive.
	 */
	private Playlist loadPlaylist (String filename, long maxAge)
	{
		Playlist p = null;

		storage = new Playlist.PlaylistFile();
		if (storage == null)
		{
			return p;
		}

		try
		{
			// Taken before the load, so time spent loading does not count toward the age.
			final long now = System.currentTimeMillis();
			storage.load(this, filename);
			// A cancelled load that did not fail returns null and leaves the status unchanged.
			if (storage.isCancelled()  ||  storage.hasFailed())
			{
				if (storage.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return p;
			}

			// a non-positive maxAge accepts a stored playlist of any age
			final long age = now - storage.timestamp;
			if (maxAge <= 0  ||  (age >= 0  &&  age <= maxAge))
			{
				p = storage.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			else
			{
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
			p = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			p = null;
		}

		return p;
	}


	/**
	 * Reads the persisted status, so it works while the service is not running; it returns UNKNOWN
	 * when nothing is stored. A stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences name and the "STATUS" key must match those used in setStatus.
		SharedPreferences prefs = c.getSharedPreferences(
		  "com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	static Playlist getPlaylist ()
	{
		return currentPlaylist;
	}

	static void setPlaylist (Playlist p)
	{
		currentPlaylist = p;
	}


	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename; a
	 * null playlist or a null or empty name gives ERROR_SAVING and an ERROR broadcast instead.
	 */
	private void savePlaylist (Playlist p, String filename)
	{
		if (p == null  ||  filename == null  ||  "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces storage, so a CANCEL during the save marks this new file object.
		storage = new Playlist.PlaylistFile(p);
		if (storage == null)
		{
			return;
		}

		try
		{
			storage.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent i = new Intent();
			i.setAction(
			  "com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * commit writes synchronously, so a receiver that calls getStatus after any later broadcast
	 * sees this value.
	 */
	private void setStatus (PlaylistStatus s)
	{
		status = s;
		final SharedPreferences prefs = getSharedPreferences(
		  "com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", s.name());
				prefsEditor.commit();
			}
		}
	}


	/**
	 * The STATUS extra is the current status, so callers set the error status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		final Intent i = new Intent();
		i.setAction(
		  "com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			i.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			i.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}


	static boolean isExpanding (ContextWrapper c)
	{
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper c)
	{
		final PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.LOADING  ||  s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper c)
	{
		final PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.SAVING  ||  s == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * The expander is cancelled whenever it is running or pending, even during a save.
	 */
	@Override
	public void onDestroy()
	{
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING  &&  storage != null  &&
		  (storage.isRunning()  ||  storage.isPending()))
		{
			storage.state = Playlist.PlaylistFile.StorageState.CANCELLED;
		}

		if (expander != null  &&  (expander.isRunning()  ||  expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
	 * overlap each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename =
				  intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
				final long maxAge = intent.getLongExtra(
				  "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null  ||  "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist p = loadPlaylist(filename, maxAge);
				// Checked after the load because a CANCEL can arrive while loadPlaylist is
				// running.
				if (cancelled  ||  (storage != null  &&  storage.isCancelled())  ||
				  (expander != null  &&  expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (p != null)
					{
						if (p != null)
						{
							final Intent i = new Intent();
							i.setAction(
							  "com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast, so receivers calling getPlaylist get the
							// new playlist.
							currentPlaylist = p;
							i.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
					else
					{
						final Intent i = new Intent();
						i.setAction(
						  "com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						i.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
			}

			else if ("com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static playlist, never from the intent.
				final Playlist p = currentPlaylist;
				if (p == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = p.id;
				// All four resource ids must be given; each defaults to 0, which getStringArray
				// cannot resolve, and the expansion then ends ERROR_EXPANDING.
				final int filesResId =
				  intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId =
				  intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId =
				  intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId =
				  intent.getIntExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename =
				  intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME");
				// Needs SAVE_AFTER_EXPANDING true and a non-empty name; a null filename passes
				// this check, and savePlaylist then ends ERROR_SAVING.
				final boolean save = !"".equals(filename)  &&
				  intent.getBooleanExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;
				// A cancel recorded earlier stops the expansion before any resources are read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				else if (p != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// The builder takes id and title; the other metadata is copied below so
						// the expanded playlist keeps it.
						expander = new Playlist.PlaylistBuilder(p.id, p.title);
						if (expander != null)
						{
							try
							{
								final String[] files        = resources.getStringArray(filesResId);
								final String[] titles       = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes   = resources.getStringArray(trackTypesResId);
								expander.description = p.description;
								expander.creator = p.creator;
								expander.source = p.source;
								expander.artwork = p.artwork;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							catch (Resources.NotFoundException e)
							{
								// expandedPlaylist stays null
							}
						}
					}
				}
				// Cancellation is checked first, so a cancelled expander reports
				// CANCELLED_EXPANDING whether or not a playlist came back.
				if (expander != null  &&  expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null)
					{
						final Intent i = new Intent();
						i.setAction(
						  "com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as on load, so receivers see the expanded
						// playlist.
						currentPlaylist = expandedPlaylist;
						i.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(i);
					}

					// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (save)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if ("com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves the static playlist; when none is set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
				  intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME"));
			}

			else if ("com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy; stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null  &&  "com.meldetec.teloletbusmajulancar.Audio144629.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (storage != null)
			{
				storage.state = Playlist.PlaylistFile.StorageState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}

		// Every intent, CANCEL included, still goes to super, which queues it; onHandleIntent then
		// ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
