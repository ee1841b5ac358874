/*
 * Keeps an in-memory map of audio URIs to cache entries inside a bound Android service. Missing
 * audio is downloaded through a separate FileDownloader service, and the map is saved and restored
 * through AudioCacheSaver and AudioCacheLoader services. Clients either bind and call the public
 * methods directly, or send action intents that onStartCommand dispatches. The worker services
 * report back with broadcasts caught by three inner receivers registered in onCreate. These
 * receivers update the shared cache field and rebroadcast app-level events such as DOWNLOADED,
 * LOADED or SAVED. Switching cache files is serialized: the current map is saved first, and the
 * pending file is loaded only after the saver reports any outcome.
 */
package com.meldetec.teloletbusmajulancar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.meldetec.teloletbusmajulancar.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Every status change in the map is both rebroadcast as STATUS_CHANGE and forwarded to the single
 * Callback set through setListener.
 */
public class AudioCacheService extends Service implements CacheSyncListener {
	/**
	 * Name of the cache file whose contents are held in cache. It is set only when a load
	 * completes and stays empty until then, which makes queueLoad load directly instead of saving
	 * first.
	 */
	private String currentFilename = "";
	/**
	 * Cache file requested by queueLoad while the current one is being saved. loadCache and the
	 * saver receiver clear it once its load has been started.
	 */
	private String pendingFilename = "";
    /**
     * Typed as the interface, but saveCache casts it to AudioCacheMap to parcel it, so any
     * replacement must be that class. It becomes null after onDestroy, which is why every
     * delegating method checks it.
     */
    private CacheSyncListener cache = new AudioCacheMap();

	/**
	 * Single external callback; setting a new one replaces the previous one, and null stops
	 * forwarding.
	 */
	private CacheSyncListener.Callback listener;

    private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Filename of the load in flight. Result broadcasts for any other name are ignored, and a
	 * repeated request for the same name does not start a second loader.
	 */
	private String loadingFilename;
	/**
	 * True from loadCache until the loader reports any result; onCreate and onDestroy reset it.
	 */
	private boolean loading;
	/**
	 * Plays the same role as loadingFilename, for the save in flight.
	 */
	private String savingFilename;
	private boolean saving;

    private final Handler handler = new Handler();

    /**
     * From TIRAMISU on, a runtime receiver needs an export flag. RECEIVER_NOT_EXPORTED limits
     * delivery to broadcasts from this app, while older releases use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


	/**
	 * Starts AudioCacheSaver with the whole map as a parcelable extra plus the target name, and
	 * records that name so the saver receiver can match the result. Empty names are ignored, so a
	 * call with an empty currentFilename does nothing. A second call for the name already being
	 * saved is dropped until the receiver clears savingFilename.
	 */
	private void saveCache(String filename) {
		if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        if (!filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.meldetec.teloletbusmajulancar.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME", filename);
			saving = true;
			savingFilename = filename;
			startService(intent);
		}
	}

    /**
     * The CacheSyncListener methods below delegate to the map. Once cache is null after onDestroy,
     * they return an empty item, an empty string, false or NONE, or do nothing.
     */
    @Override
    public final CacheItem getItem(String fileUri) {
        return (cache != null) ? cache.getItem(fileUri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return (cache != null) ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(Callback l) {
        listener = l;
    }

    @Override
    public final void setProgress(String fileUri, int progress) {
        if (cache != null) {
            cache.setProgress(fileUri, progress);
        }
    }

    @Override
    public final void setItemStatus(String fileUri, int progress, CacheState s) {
        if (cache != null) {
            cache.setItemStatus(fileUri, progress, s);
        }
    }

    @Override
    public final void setStatus(String fileUri, CacheState s) {
        if (cache != null) {
            cache.setStatus(fileUri, s);
        }
    }

    @Override
    public final void setPath(String fileUri, String newPath) {
        if (cache != null) {
            cache.setPath(fileUri, newPath);
        }
    }

    @Override
    public final void setCached(String fileUri, boolean cached) {
        if (cache != null) {
            cache.setCached(fileUri, cached);
        }
    }

    /**
     * Returns true when a result is on its way: either an ALREADY_IN_CACHE broadcast sent at once,
     * or a started FileDownloader job. Returns false for a null or empty URI, a null cache, or
     * storage that StorageUtils reports as not writable.
     */
    public final boolean download(final String fileUri, final boolean overwrite, final boolean autoplay) {
		if (cache == null || fileUri == null || fileUri.length() <= 0) {
			return false;
		}
        String cachedFilename;
        // A cached entry counts only if its file still exists on disk. A missing file falls
        // through to a fresh download, as does overwrite set to true.
        if (!overwrite && cache.isCached(fileUri)) {
            cachedFilename = cache.getPath(fileUri);
            if (new File(cachedFilename).exists()) {
                // The status is set before the broadcast, so receivers that query getStatus in
                // response already see READY.
                cache.setStatus(fileUri, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.meldetec.teloletbusmajulancar.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", fileUri);
                intent.putExtra("com.meldetec.teloletbusmajulancar.extra.TO_PATH", cachedFilename);
                intent.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        if (StorageUtils.isWritable()) {
            // QUEUED marks the entry until FileDownloader reports DOWNLOADING, and cancelDownload
            // does not act on entries in this state.
            cache.setStatus(fileUri, CacheState.QUEUED);
            // The cache directory is created on demand; mkdirs simply returns false if it already
            // exists.
            new File(cache.getCachePath()).mkdirs();
            // A new path is generated and stored before the intent is built, so the TO_PATH read
            // back from the map matches what getPath returns later.
            cachedFilename = cache.createPath(fileUri);
            cache.setPath(fileUri, cachedFilename);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", fileUri);
            intent.putExtra("com.meldetec.teloletbusmajulancar.extra.TO_PATH", cache.getPath(fileUri));
            intent.putExtra("com.meldetec.teloletbusmajulancar.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", autoplay);
            // The downloader is always given OVERWRITE false. The caller's overwrite flag only
            // decides whether the cache check above is skipped.
            intent.putExtra("com.meldetec.teloletbusmajulancar.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.meldetec.teloletbusmajulancar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            return true;
        }
        return false;
    }

	/**
	 * Generic ERROR broadcast whose FILE extra is empty. It is used where no URI or message is at
	 * hand: failed loads and saves, and downloader errors without a message.
	 */
	final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.teloletbusmajulancar.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FILE", "");
        sendBroadcast(intent);
	}

	/**
	 * The status travels as the enum constant's name, so receivers can turn it back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatus(String fileUri, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.teloletbusmajulancar.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.STATUS", state.name());
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FILE", fileUri);
        sendBroadcast(intent);
	}

	@Override
    public final boolean hasItem(String fileUri) {
		return (cache != null) && cache.hasItem(fileUri);
	}

    @Override
    public final boolean isCached(String fileUri) {
        return (cache != null) && cache.isCached(fileUri);
    }

	@Override
    public final CacheState getStatus(String fileUri) {
        return (cache != null) ? cache.getStatus(fileUri) : CacheState.NONE;
    }

    @Override
    public final String getPath(String fileUri) {
        return (cache != null) ? cache.getPath(fileUri) : "";
    }

    @Override
    public final String getTempPath(String fileUri) {
        return (cache != null) ? cache.getTempPath(fileUri) : "";
    }

    @Override
    public final String createPath(String fileUri) {
        return (cache != null) ? cache.createPath(fileUri) : "";
    }

	/**
	 * Starts AudioCacheLoader for the file, and its result arrives at AudioCacheLoaderReceiver,
	 * which swaps in the loaded map. A repeat request for the name already loading is ignored.
	 * Loading the pending name clears pendingFilename so the saver receiver does not start it a
	 * second time.
	 */
	final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        if (!filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME", filename);
            loading = true;
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Example: with currentFilename "a.dat", queueLoad("b.dat") stores b.dat as pending and saves
     * a.dat. When the saver reports SAVED, CANCELLED or ERROR for a.dat, b.dat is loaded.
     * queueLoad("a.dat") instead clears any pending request. With no current file, the load starts
     * immediately. The filename must be non-null because its length is read first.
     */
    public final void queueLoad(final String filename) {
		if (filename.length() <= 0) {
			return;
		}
		if (currentFilename == null || currentFilename.length() == 0) {
			loadCache(filename);
		} else {
			if (!filename.equals(currentFilename)) {
				pendingFilename = filename;
				saveCache(currentFilename);
			} else {
				pendingFilename = "";
			}
		}
	}

    /**
     * Only an entry in DOWNLOADING state gets a CANCEL action sent to FileDownloader; QUEUED and
     * every other state return without effect. The CANCELLED status is set later by
     * FileDownloaderReceiver when the downloader reports back.
     */
    public final void cancelDownload(final String fileUri) {
		if (cache == null || fileUri == null || fileUri.length() <= 0) {
			return;
		}
		CacheState state = cache.getStatus(fileUri);
		if (state == CacheState.QUEUED) {
		}
		else if (state == CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.meldetec.teloletbusmajulancar.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", fileUri);
			startService(intent);
		}
	}

    /**
     * Returns false when the URI is not cached or storage is not writable. Otherwise it returns
     * true, meaning the request was accepted, not that the file is gone, because deleting an
     * existing file finishes asynchronously.
     */
    public final boolean deleteCache(final String fileUri) {
		if (cache == null || fileUri == null || fileUri.length() <= 0 || !StorageUtils.isWritable() || !cache.isCached(fileUri)) {
			return false;
		}
        final String path = cache.getPath(fileUri);
        // A cached entry without a path has no file to remove, so success is reported and the
        // entry is left unchanged.
        if (path == null || path.length() <= 0) {
            return true;
        }
        if (new File(path).exists()) {
			// FileDeleteTask deletes the file and reports the result through the callback. The
			// entry is marked uncached only after a confirmed delete. On failure it stays cached,
			// and an error broadcast carries a localized message with the path.
			new FileDeleteTask(
                new FileDeleteTask.Callback() {
                    @Override
                    public void onComplete(boolean flag) {
                        if (flag) {
                            cache.setCached(fileUri, false);
                            // READY after deletion leaves the entry known but uncached, so a later
                            // download fetches the file again.
                            cache.setStatus(fileUri, CacheState.READY);
                            broadcastDeleted(fileUri, path);
                        }
                        else {
                            String message = getString(R.string.unable_to_delete_file, path);
                            broadcastError(fileUri, message);
                        }
                    }
                }
            ).execute(path);
		} else {
			// The file is already missing, so the entry is updated at once and no DELETED
			// broadcast is sent.
			cache.setCached(fileUri, false);
			cache.setStatus(fileUri, CacheState.READY);
		}
		return true;
	}

    /**
     * Carries a cache filename rather than a URI, since it reports cancelled loads and saves.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.teloletbusmajulancar.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME", filename);
        sendBroadcast(intent);
	}

    private void broadcastDeleted(String fileUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.teloletbusmajulancar.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", fileUri);
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    private void broadcastError(String fileUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.teloletbusmajulancar.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FILE", fileUri);
        sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action with an explicit FILE value and no message extra.
     */
    private void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.teloletbusmajulancar.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FILE", file);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String fileUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.teloletbusmajulancar.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", fileUri);
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * The AUTOPLAY value is taken from the downloader's result intent, which falls back to false
     * when the extra is absent.
     */
    private void broadcastDownloaded(String fileUri, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.teloletbusmajulancar.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", fileUri);
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.TO_PATH", path);
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.teloletbusmajulancar.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.teloletbusmajulancar.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Wraps this instance in a new ServiceBinder on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

    /**
     * Replaces a missing or EMPTY map, attaches the status callback, and registers each worker
     * receiver. The null checks keep a receiver from being registered a second time.
     */
    @Override
    public void onCreate() {
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
        // Each status change is rebroadcast as STATUS_CHANGE and then forwarded to the client's
        // callback, if one is set.
        cache.setListener(new CacheSyncListener.Callback() {
            @Override
            public void onStatusChanged(String fileUri, CacheState status) {
                broadcastStatus(fileUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fileUri, status);
                }
            }
        });
        // Listens for the four FileDownloader result actions: DOWNLOADED, DOWNLOADING, CANCELLED
        // and ERROR.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.meldetec.teloletbusmajulancar.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.meldetec.teloletbusmajulancar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.teloletbusmajulancar.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.meldetec.teloletbusmajulancar.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.meldetec.teloletbusmajulancar.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering a fresh receiver resets save tracking, so a stale savingFilename
                // cannot block the next save.
                saving = false;
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.meldetec.teloletbusmajulancar.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.teloletbusmajulancar.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
	}

    /**
     * Receivers are unregistered and in-flight tracking is cleared before the final save of
     * currentFilename; saveCache ignores that call when no file was ever loaded. The map is then
     * detached from its callback and dropped, and the delegating methods return defaults from then
     * on.
     */
    @Override
    public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        saveCache(currentFilename);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
	}

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to a fixed default filename when FILENAME is missing or
     * empty, while START and SET_ITEM do nothing here. START_NOT_STICKY means the system does not
     * recreate the service after killing it to redeliver a command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
		if (action.equals("com.meldetec.teloletbusmajulancar.AudioCache.action.START")) {

		}
		else if (action.equals("com.meldetec.teloletbusmajulancar.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.meldetec.teloletbusmajulancar_cache.dat";
			}
            saveCache(filename);
        }
		else if (action.equals("com.meldetec.teloletbusmajulancar.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.meldetec.teloletbusmajulancar_cache.dat";
			}
            loadCache(filename);
        }
		else if (action.equals("com.meldetec.teloletbusmajulancar.AudioCache.action.SET_ITEM")) {
			
		}
		else if (action.equals("com.meldetec.teloletbusmajulancar.AudioCache.action.DOWNLOAD")) {
            download(
                intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI"),
                intent.getBooleanExtra("com.meldetec.teloletbusmajulancar.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", false)
            );
        }
		else if (action.equals("com.meldetec.teloletbusmajulancar.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Applies FileDownloader results to the map and rebroadcasts them under the AudioCache
	 * actions. Results for URIs the current map does not hold are dropped, for example after a
	 * load has replaced the map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meldetec.teloletbusmajulancar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (cache.hasItem(fileUri)) {
						String path = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.TO_PATH");
						cache.setStatus(fileUri, CacheState.DOWNLOADING);
                        broadcastDownloading(fileUri, path);
                    }
				}
			}
			if ("com.meldetec.teloletbusmajulancar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fileUri = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (cache.hasItem(fileUri)) {
						String path = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.TO_PATH");
                        // The entry is marked cached before its status changes, so a status
                        // listener that queries isCached already sees true.
                        cache.setCached(fileUri, true);
                        cache.setStatus(fileUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", false);
                        broadcastDownloaded(fileUri, path, autoplay);
                    }
				}
			}
			else if ("com.meldetec.teloletbusmajulancar.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (cache.hasItem(fileUri)) {
                        cache.setStatus(fileUri, CacheState.CANCELLED);
                    }
				}
			}
			else if ("com.meldetec.teloletbusmajulancar.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (cache.hasItem(fileUri)) {
                        cache.setStatus(fileUri, CacheState.ERROR);
                        String msg = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.ERROR_MESSAGE");
                        // Falls back to the generic error broadcast with an empty FILE when the
                        // error arrived without a message.
                        if (msg != null && msg.length() > 0) broadcastError(fileUri, msg);
                        else broadcastError();
                    }
				}
			}
		}
	}

	/**
	 * Results are matched against loadingFilename, so a reply for a name that is no longer loading
	 * is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meldetec.teloletbusmajulancar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    currentFilename = filename;
                    // The loaded map replaces the whole cache object, so entries held only in the
                    // previous map are no longer visible to lookups or downloader results.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.meldetec.teloletbusmajulancar.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // The callback attached in onCreate belongs to the replaced object, so it has
                    // to be attached again to the new one.
                    cache.setListener(new CacheSyncListener.Callback() {
                        @Override
                        public void onStatusChanged(String fileUri, CacheState status) {
                            broadcastStatus(fileUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fileUri, status);
                            }
                        }
                    });
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFilename = "";
                }
			}
			else if ("com.meldetec.teloletbusmajulancar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Cancelled and failed loads keep the previous map and currentFilename.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            }
			else if ("com.meldetec.teloletbusmajulancar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
		}
	}

	/**
	 * Whatever the save outcome, tracking is cleared and a load queued by queueLoad is started, so
	 * a failed or cancelled save does not block switching files.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meldetec.teloletbusmajulancar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFilename = "";
                    /* load the file queued while saving */
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadCache already clears pendingFilename when it starts this name.
                        // Clearing it again here also covers a load that was skipped because the
                        // same name was already loading.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
			}
			else if ("com.meldetec.teloletbusmajulancar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    /* load the file queued while saving */
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
			else if ("com.meldetec.teloletbusmajulancar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    /* load the file queued while saving */
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
		}
	}
}
