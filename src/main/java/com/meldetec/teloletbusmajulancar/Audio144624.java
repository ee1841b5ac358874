/*
 * Shows a playlist of audio tracks in a RecyclerView with a toolbar of playback controls, and
 * drives playback by sending action intents to a bound AudioService. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by
 * Audio144624_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver applies.
 * Playback state flows back through AudioServiceReceiver and direct calls on the bound service,
 * and is shown only while the service holds this playlist. Row context menus set tracks as system
 * sounds after permission steps, share them, show track info or drive AudioCacheService. Shuffle
 * and repeat modes persist in shared preferences.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as its own click listener for the toolbar buttons and as the PlaylistAdapter listener, so
 * row taps arrive in onTrackSelected and row context menus are filled by onCreateItemContextMenu
 * and answered by onContextItemSelected.
 */
public class Audio144624 extends AndromoActivity  implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, 
PlaylistAdapter.PlaylistContextMenuListener {
	
	// Parent activity
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	// Standard shared prefs file
	static final String PREFS_NAME = "com.meldetec.teloletbusmajulancar.AudioActivity";
	
	// Keys for shared preferences
	static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Stores the ShuffleMode name, as PREF_REPEAT_MODE stores the RepeatMode name; both live in
	 * the PREFS_NAME file, are written with enum name() and are read back with valueOf.
	 */
	static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * These three keys go to getPreferences, the activity's own preference file, not the
	 * PREFS_NAME file; savePlaybackPrefs writes all three, and refreshPlaylistView reads
	 * KEY_ListIndex back.
	 */
	static final String KEY_ListIndex = "listIndex";
	static final String KEY_PlayerState = "playerState";
	static final String KEY_CurrentTrack = "currentTrack";

	private static boolean enabledFlag = true;
	
	// For onSaveInstanceState
	private static final String KEY_ShowingTrackInfo = "ShowingTrackInfo";
	/**
	 * Bundle keys written by onSaveInstanceState and read in onCreate; under KEY_GettingTrackInfo
	 * the pending AudioItem is stored as a Parcelable, so a fetch in progress survives recreation
	 * as pendingItem.
	 */
	private static final String KEY_GettingTrackInfo = "GettingTrackInfo";
	private static final String KEY_LastErrorHtml = "LastBad7Html";
	private static final String KEY_TrackInfoTitle = "TrackInfoTitle";
	private static final String KEY_TrackInfoAlbum = "TrackInfoAlbum";
	private static final String KEY_TrackInfoArtist = "TrackInfoArtist";
	private static final String KEY_TrackInfoYear = "TrackInfoYear";
	private static final String KEY_TrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String KEY_TrackInfoDescription = "TrackInfoDescription";
	private static final String KEY_TrackInfoScrollY = "TrackInfoScrollY";
	private static final String KEY_ProgressAnimating = "StartProgressWhenActionReady";
	private static final String KEY_NeedRefresh = "NeedRefreshAction";
	private static final String KEY_PlaylistExpandable = "PlaylistIsExpandable";
	/**
	 * Stays -1 until onCreate resolves it with AppDefaults.getThemeIndex; it selects the app name
	 * used in fallback share text.
	 */
	int themeIndex = -1;
	private static final String KEY_StatusText = "StatusText";

	/**
	 * Ids for the managed dialogs of showDialog and onCreateDialog; showing
	 * DIALOG_GETTING_TRACK_INFO is what starts a track info fetch, in onPrepareDialog, and a
	 * finished fetch shows DIALOG_TRACK_INFO through showTrackInfo.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	// For the media player
	private int rotation = -1;
	
	// For the toolbar
	private int toolbarColor;
	
	// For the seekbar
	private SeekBar seekBar;
	
	// For showing current playback position
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cancelled and dropped in onStop; while it runs, its activity field must point at this
	 * activity, since doInBackground reads the playlist and both services through it.
	 */
	private CacheUpdateTask cacheTask;
	
	// For control buttons and layout
	private ImageButton playButton;
	/**
	 * Play and pause are looked up on first use and toggled as a pair by
	 * updatePlayPauseVisibility.
	 */
	private ImageButton pauseButton;
	
	// For general use
	private TextView titleView;
	
	// For status updates
	private String statusText;
	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted here by
	 * showTrackInfo and onPrepareDialog run on the UI thread even when the caller is a background
	 * callback.
	 */
	private final Handler handler = new Handler();
	/**
	 * Compared with an item URI in hasNewErrorPage and kept across recreation in the bundle;
	 * volatile so a value written on another thread is seen by the UI thread.
	 */
	volatile String lastErrorHtml;
	
	// For lifecycle save and restore
	private boolean pendingPlaylistLoad;
	private boolean retainingInstance;
	
	// For pending requests from storage permissions
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;
	
	// For Filesystem Playlist
	private boolean playlistExpandable;
	/**
	 * The activity's own playlist, null until onCreate builds it or a PlaylistManager broadcast
	 * delivers one; when the bound service holds the same playlist, this field is switched to the
	 * service's instance so both share the current index and state.
	 */
	private Playlist playlist;
	private CacheSyncListener cacheObserver;
	
	// For track info dialog
	private View infoDialogView;
	/**
	 * Vertical scroll of the track info dialog's ScrollView; onSaveInstanceState reads it from the
	 * live view, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for a new
	 * track.
	 */
	int scrollY;
	/**
	 * True from showTrackInfo until the info dialog is dismissed with OK or cancelled;
	 * onPrepareDialog fills the dialog only while it is true, and onCreate uses it to choose the
	 * playlist max age.
	 */
	boolean showingTrackInfo;
	/**
	 * Section texts for the info dialog, filled by showTrackInfo and saved in the bundle; a null
	 * or empty value hides that section in onPrepareDialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched: set by the Track Info menu action before showDialog,
	 * read by onPrepareDialog to pick a task, and cleared when the info is shown or the fetch is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, if any; cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	TrackInfoTask currentTask;
	
	// For playback service
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so each message updates that toast instead of creating a new
	 * one.
	 */
	private Toast toast = null;
	private AudioService audioService;
	/**
	 * True when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * then shows it. It is saved in the bundle so the request survives recreation.
	 */
	private boolean progressAnimating;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists, which
	 * can be re-expanded from resources.
	 */
	private boolean needRefresh;
	
	// For toolbar color
	private int activeColor = 0xdfffffff;
	/**
	 * Both colors start at the same value and are replaced by applyToolbarColors; inactiveColor
	 * tints the shuffle and repeat icons when their mode is off.
	 */
	private int inactiveColor = 0xdfffffff;
	
	// For Recycler View of playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null when the options menu has not been built or the refresh item was removed; both spinner
	 * methods check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	
	// For cache service
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so onStart and playTrackAt do not bind twice while the
	 * connection is pending; onStop unbinds when either this or serviceBound is set, then clears
	 * both.
	 */
	private boolean bindRequested = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Each receiver is non-null only while registered, from onStart to onStop; the null checks in
	 * onStart keep a repeated onStart from registering twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	// For context menu options
	private boolean ringtoneMenuEnabled = true;
	/**
	 * All context menu flags start true; onCreateItemContextMenu checks them when adding items and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Toggled on each blink tick; its value is the visibility the next tick applies, true meaning
	 * visible.
	 */
	private boolean blinkVisible = false;

	/**
	 * On binding, the service's playlist is adopted when it matches this one, so both hold the
	 * same instance and the rows follow playback. If the service has no playlist or an empty one,
	 * it is given this one instead. Either way resumePosition goes back to 0 and autoplay off.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder and the service taken from its serviceRef, which
			// works only for a binder handed out within this process.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The seek bar is refreshed first; it enables itself only if the service already holds
			// this playlist.
			updateSeekBarState();
			// If the service is already paused on connect, the elapsed time starts blinking just
			// as a Paused broadcast would make it.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						// The adapter is rebound to the service's instance so rows read the shared
						// playlist.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
				}
				// A first-track start that was waiting for the service runs now and is cleared so
				// it happens once; refreshPlaylistView runs the same step when the service is
				// already bound.
				if (pendingPlaylistLoad) {
					playTrackAt(0);
					pendingPlaylistLoad = false;
				}
			}
			// Icons follow the stored modes; loadShuffleMode and loadRepeatMode fall back to the
			// playlist or service only when no preferences object is available.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects it is asked to load its saved state from the
	 * Audio144624_cache.dat file; a disconnect also drops cacheObserver.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.queueLoad("Audio144624_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};
	
	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as telephony present. The result hides the ringtone menu entry and blocks
	 * setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}
	
	/**
	 * A false result sends the ringtone, notification and alarm actions to
	 * requestWriteSettingsPermission before the storage permission step.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
		// Only Android 6 and later need this check
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	/**
	 * Sources in order: the stored name in the PREFS_NAME file (OFF when nothing is stored), then
	 * the playlist, then the service, then OFF; the later sources are reached only when no
	 * preferences object comes back. Example: nothing stored gives "OFF", so RepeatMode.OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final String modeString = 
					prefs.getString(PREF_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a name that is not a RepeatMode
			// constant; setRepeatMode stores only name() values.
			result = Playlist.RepeatMode.valueOf(modeString);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same lookup order as loadRepeatMode, with SEQUENTIAL as the stored default and the last
	 * fallback; valueOf throws for an unknown stored name.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final String modeString = 
					prefs.getString(PREF_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * False when the cache service is not connected or the URI is null or empty; otherwise checks
	 * that the file at the service's path for that URI exists on disk.
	 */
	private boolean isCachedFileAvailable(final String uri) {
		return cacheService != null &&
				uri != null &&
				uri.length() > 0 &&
				new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Reconciles the cache service's per-URI records with the playlist on a background thread and
	 * returns whether anything changed, so onPostExecute can redraw the rows. The activity field
	 * must be set before execute, and doInBackground reads the activity's fields from the worker
	 * thread.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio144624 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// With no playlist or no cache service nothing is touched and the result stays false.
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean persistCache = CachePreferences.isCacheEnabled();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The playing item counts only when the service holds this playlist; otherwise
					// each row is compared with AudioItem.empty().
					final boolean matchesCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (matchesCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						// Checked on each pass so a cancel from onStop ends the loop between
						// items.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.isSameTrack(currentItem);
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								// A row marked cached loses the mark when cache persistence is
								// turned off or its file no longer exists.
								if (!persistCache || !activity.isCachedFileAvailable(uri)) {
									// Need to remove cache item
									activity.cacheService.setCached(uri, false);
									changed = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, rows still QUEUED are sent to download with
							// the same arguments as the CACHE menu action; live streams and
							// non-cacheable items are skipped.
							if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
								// Add the item to the queue
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri, false, false);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!matchesCurrentPlaylist || !isCurrent)) {
								// A PLAYING or STREAMING state left on a row that is not the
								// current track of the service's playlist is reset to STOPPED.
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current row takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped service leaves the row's
						// state as it is.
						if (matchesCurrentPlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the cached-flag cleanup from above runs.
					final int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								if (!persistCache || !activity.isCachedFileAvailable(uri)) {
									// Need to remove cache item
									activity.cacheService.setCached(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			// A cancelled task, a false result or a missing RecyclerView skips the redraw.
			if (!isCancelled() &&
					changed &&
					activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each tick flips the elapsed-time view between visible and invisible. It is started when
	 * playback is paused and stopped on the other states, where the view is forced visible again
	 * in case the last tick hid it.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// For storage access permission
	private void requestStoragePermission(final int type, final int position) {
		// pendingRequestCode holds the menu type (1 ringtone, 2 notification, 3 alarm) and
		// pendingTrackPosition holds the track position. Keeping both lets the permission and
		// settings callbacks resume the request. -1 in both means nothing is pending.
		pendingRequestCode = type;
		pendingTrackPosition = position;
		// Without the storage permission a rationale dialog comes first when the platform asks for
		// one, otherwise the request goes out at once; with the permission the sound is set right
		// away.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display an explanation to the user before requesting the permission again
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode, the menu type 1 to 3, doubles as the request
								// code so onRequestPermissionsResult knows which sound type to
								// set.
								ActivityCompat.requestPermissions(Audio144624.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel or any other button drops the pending request.
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission already granted, set the sound now.
			switch (type) {
				// Menu types 1, 2 and 3 map to ringtone, notification and alarm; any other type
				// sets nothing but still clears the pending fields.
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back press or touch outside.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Sends the user to the system write-settings screen for this package with request code 50;
	 * onActivityResult checks canWriteSettings again and, if granted, continues with
	 * requestStoragePermission using the saved type and position.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingRequestCode = type;
		pendingTrackPosition = position;
		// For Android 6, we need to request a special permission to set the ringtone
		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.meldetec.teloletbusmajulancar"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String result = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}
	
	/**
	 * Checks run in order and the first failure shows a toast and stops: external storage mounted,
	 * a playlist present, a valid row, not a live stream, telephony for ringtones. When all pass,
	 * SetRingtoneService is started, and it answers through the actions SetRingtoneReceiver
	 * listens for.
	 */
	private void setAsSound(int position, int type) {
		// 1. Check whether external storage is ready
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		} else {
			// 2. Make sure the current playlist contains a valid item
			AudioItem item = null;
			// An out-of-range position leaves item null and ends in the could-not-get-item toast.
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				// 3. Make sure the item is not live
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else {
					// 4. Make sure we have a telephony service if setting a ringtone
					if (!hasTelephony() &&
							(type == RingtoneManager.TYPE_RINGTONE)) {
						// Only a ringtone needs telephony; notification and alarm sounds are
						// allowed without it.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// 5. Call the service to set the sound
						final Intent intent = new Intent(this, SetRingtoneService.class);
						// The item goes in as a Parcelable extra, together with the playlist
						// folder and the RingtoneManager type.
						intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Can be called from a task callback, so it clears the task fields at once and does the UI
	 * work in a Runnable posted to the main-thread handler. Artist, album and year are cleared, so
	 * onPrepareDialog hides those sections; title, stream details and description come from the
	 * item and the info.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next showDialog
					// for it builds a new one.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// An info object identical to StreamInfo.empty() is treated like null, which
					// is what onPrepareDialog passes when no fetch is needed.
					if (info != null && info != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");
						// With a stream title the dialog title is the item title, a blank line and
						// the stream title: item "Radio" playing "Song" gives Radio, an empty
						// line, then Song.
						if (info.getStreamTitle().length() > 0) {
							trackTitle = item.title + separator + separator + info.getStreamTitle();
						} else {
							trackTitle = item.title;
						}
						// Five lines joined by the platform line separator: online or offline
						// status, current and unique listeners, peak, maximum and bitrate.
						trackShoutcast = 
								(info.serverStatus != 0 ? getString(R.string.metadata_status_online) :
									getString(R.string.metadata_status_offline)) + separator +
								getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners,
										info.peakListeners) + separator +
								getString(R.string.metadata_max_listeners,
										info.maxListeners) + separator +
								getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					// The description comes from the item even when stream info is present.
					trackDescription = item.description;
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewErrorPage(item.uri);
				}
			});
		}
	}
	
	/**
	 * True for any non-null URI that differs from lastErrorHtml, false for null or a match.
	 * onPrepareDialog uses it to choose between fetching the stream's page and showing the track
	 * with empty stream info.
	 */
	private boolean hasNewErrorPage(final String uri) {
		if (uri != null && !uri.equals(lastErrorHtml)) {
			return true;
		}
		return false;
	}
	
	// For track info display
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressAnimating = false;
		} else {
			progressAnimating = true;
		}
	}
	
	/**
	 * Clears both the visible spinner and any remembered request, so a later menu build shows no
	 * spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressAnimating = false;
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaybackPrefs. A pending first-track start runs here when the service is
	 * known, but only if the service is stopped or paused on another playlist, so this playlist is
	 * not restarted; the pending flag is cleared either way.
	 */
	void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio144624));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Read last saved list position
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Defaults to row 0 when no position has been saved.
				final int firstPos = prefs.getInt(KEY_ListIndex, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstPos);
				}
			}
			if (pendingPlaylistLoad && playlist != null && audioService != null) {
				final boolean matchesCurrent =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !matchesCurrent)) {
					playTrackAt(0);
				}
				pendingPlaylistLoad = false;
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker
				.isReachable(this, "material");
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onTrackSelected(final int position) {
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The menu item id carries the track position and the group id carries the action, as
		// added in onCreateItemContextMenu. -1 means there is no position, and the item goes to super.
		final int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Ringtone, notification and alarm follow the same chain: the write-settings screen
			// first if canWriteSettings is false, then the storage permission, then setAsSound.
			case 1:
				// Ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				// Notification
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				// Alarm
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				// Share
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							
							// describeTrack returns an empty string for an item with neither title
							// nor URI; the text then falls back to listening_to with the app name.
							if (text.length() == 0) {
								text = 
									getString(R.string.listening_to, 
											AppDefaults.getAppName(this, themeIndex));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, 
									R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to pick the fetch task.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				// CACHE AND PLAY
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null &&
							mediaItem.isCacheable() &&
							!mediaItem.type.isLiveStream()) {
						// When bound, the download is queued directly with autoplay true;
						// otherwise the cache service is started with a DOWNLOAD intent carrying
						// the URI and an AUTOPLAY extra of true. CACHE below does the same with
						// false.
						if (cacheService != null) {
							cacheService.download(mediaItem.uri, false, true);
						} else {
							// Not currently connected to AudioCacheService, so start it and queue the item
							final Intent intent = 
									new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", mediaItem.uri);
							intent.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				// CACHE
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null &&
							mediaItem.isCacheable() &&
							!mediaItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(mediaItem.uri, false, false);
						} else {
							// Not currently connected to AudioCacheService, so start it and queue the item
							final Intent intent = 
									new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", mediaItem.uri);
							intent.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// STOP CACHING
				if (playlist != null && cacheService != null) {
					AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						cacheService.cancelDownload(mediaItem.uri);
					}
				}
				break;
			// AUTOPLAY and PLAY both start the track at this row through playTrackAt.
			case 14:
				// AUTOPLAY
				playTrackAt(position);
				break;
			case 15:
				// PLAY
				playTrackAt(position);
				break;
			case 16:
				// PAUSE
				if (audioService != null &&
					playlist != null) {
					// Pause, stop and reset act on the service only when it holds this playlist
					// and the row can be played. resumePosition and autoplay are reset first.
					boolean canPlay;
					// Pause, stop and reset act only when the service holds this playlist and the
					// row is its current track.
					canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (canPlay) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, 
								this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 17:
				// STOP
				if (audioService != null &&
					playlist != null) {
					boolean canPlay;
					canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (canPlay) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, 
								this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 18:
				// RESET
				if (audioService != null &&
					playlist != null) {
					boolean changed;
					boolean canPlay;
					canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (canPlay) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						// Reset seeks to the start and zeroes the cached progress for the row; for
						// a row that is not current, only the cached progress is zeroed, which
						// needs a bound cache service. Rows are redrawn when something was reset.
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						// Allow even if not current playlist
						cacheService.setProgress(playlist.getItemUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// REMOVE CACHE
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(mediaItem.uri);
						} else {
							final Intent intent = 
									new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DELETE", null, 
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", mediaItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				// An unknown group goes to super and returns its result; every handled group
				// returns true even when its guard did nothing.
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService;
	 * neither action changes anything in this activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.meldetec.teloletbusmajulancar.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
	
	/**
	 * The share item is forced into the action bar with its icon. The refresh item is kept only
	 * when needRefresh is set, and a spinner asked for earlier is shown once the item exists;
	 * otherwise the item is removed and refreshMenuItem cleared.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Disable share option menu item
			menu.removeItem(R.id.share);
		}
		
		if (needRefresh) {
			// We need to find the MenuItem so we can show/hide the progress spinner
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressAnimating) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Calls AndromoActivity's overload, which takes the inflater and a false flag.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {

		// This item only shows a toast saying there is no current track.
		case R.id.goto_current_track:
			result = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			
		case R.id.refresh:
			// List position and player state are saved before re-expanding from resources; the
			// spinner stays up until the expanded or error broadcast arrives.
			result = true;
			savePlaybackPrefs();
			expandPlaylist();
			break;

		case R.id.stop:
			result = true;
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
			
		case R.id.share:
			result = true;
			String text = "";
    		// Share text comes from the first source that applies: the service's now-playing text,
    		// wrapped in listening_to unless it is the no_track string, plus the current URI when
    		// shareable; else the playlist's current row via describeTrack; else listening_to with
    		// the app name. Example: text "Song" and shareable URI u give listening_to("Song"), a
    		// space, then u.
    		if (audioService != null && audioService.hasTrack()) {
    			final String trackTitle = audioService.getNowPlayingText();
    			if (trackTitle != null && trackTitle.length() > 0 &&
    					!trackTitle.equals(Audio144624.this.getString(R.string.no_track))) {
    				text = Audio144624.this.getString(R.string.listening_to, trackTitle);
    			}
    			final AudioItem currentItem = audioService.getCurrentItem();
    			if (currentItem != null && currentItem.hasShareableUri()) {
    				if (text.length() > 0) {
    					text += " ";
    				}
    				text += currentItem.uri;
    			}
    		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    			text = describeTrack(playlist.getCurrentItem());
    		}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, 
						AppDefaults.getAppName(this, themeIndex));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			break;
			
		// The shuffle cases leave result false, so after the mode changes the item is also passed
		// to super.onOptionsItemSelected.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.repeat_mode_off:
			// Repeat modes change only when a playlist exists; without one the item goes to super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
			
		default:
			;
		}
		if (result) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Each time the menu opens, the shuffle and repeat submenus check the entry matching the
	 * stored modes; an unexpected repeat mode checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId;
				switch (repeatMode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so a different playlist
	 * playing elsewhere leaves this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Only respond if the current playlist is the
			// one playing in the audio service.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.meldetec.teloletbusmajulancar.broadcast.STATE_CHANGED".equals(action)) {
				// Playback state has changed
				String state = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.STATE");
				intent.getIntExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must be present and name a PlaybackState, since valueOf throws
				// otherwise.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Stopped:
					// The seek bar may have been dropped in onStop, so it is looked up again
					// before resetting to 0.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseVisibility(false);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked on stop unless it currently reads no_track.
					if (statusText != null &&
							!statusText.equals(Audio144624.this.getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				case Preparing:
					// Preparing shows the new title and the pause button at once and resets
					// progress to 0:00.
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateSeekBarState();
					updatePlayPauseVisibility(true);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					// Paused shows the play button and starts the blink; the other states stop it.
					updatePlayPauseVisibility(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the list reflects the new state;
				// recyclerView is used without a check here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.meldetec.teloletbusmajulancar.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates are applied only when the seek bar exists; its maximum was
					// set to the duration in updateSeekBarState, so the position uses the same
					// unit TimeFormatter.format takes.
					int progress = intent.getIntExtra("com.meldetec.teloletbusmajulancar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.meldetec.teloletbusmajulancar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String track = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. A non-empty one is blanked while the
				// service is stopped and the title is not no_track, so a stopped player keeps an
				// empty title.
				if (track == null || track.length() == 0) {
					track = Audio144624.this.getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(Audio144624.this.getString(R.string.no_track))) {
						track = "";
					}
				}
				setTrackTitleText(track);
			} else if ("com.meldetec.teloletbusmajulancar.broadcast.TRACK_CHANGED".equals(action)) {
				// Track has changed
			} else if ("com.meldetec.teloletbusmajulancar.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message changes nothing.
				String error = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitleText(error);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its current track. If the
	 * service holds a different playlist altogether, nothing changes. If it holds another instance
	 * of this one, its current track is located in the loaded list and the service's playback
	 * state copied. A service with no playlist simply receives the loaded one; resumePosition is
	 * reset whenever the service is given the list.
	 */
	private void applyLoadedPlaylist(final Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkConsistency();
				// isEqualTo is checked against the field, which the callers have already pointed
				// at loadedPlaylist; when the two are equal the index is left as it is.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's current index is reused as is when it still points at the
					// service's current item; otherwise the item is found in the loaded list,
					// first as an item and then by URI. Example: service index 3 no longer holding
					// its current track A, with A at row 5 of the loaded list, gives 5. A result
					// of -1 leaves the loaded list's index alone.
					int restoreIndex = currentPlaylist.getCurrentIndex();
					if (restoreIndex == -1 ||
							!AudioItem.isSameTrack(currentPlaylist.getItem(restoreIndex),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							restoreIndex = loadedPlaylist.indexOf(item);
							if (restoreIndex == -1) {
								restoreIndex = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							restoreIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(restoreIndex)) {
						loadedPlaylist.setCurrentIndex(restoreIndex);
					}
				}
				// The playback state is copied whenever the service had a playlist, even when the
				// index was not touched.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.resumePosition = 0;
		}
	}
	
	/**
	 * Applies results from Audio144624_PlaylistManager. LOADED and EXPANDED both install the
	 * manager's playlist with the stored modes, hand it to the service and refresh the list;
	 * LOADED also saves the file and restores the paused blink. NOT_LOADED falls back to
	 * expansion, and EXPANDED or an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			boolean matchesCurrent = false;
			// matchesCurrent is decided before the field is replaced, so it compares the service's
			// playlist with the old one; a service with no playlist also counts as a match.
			if ("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If the current playlist is the same, we'll restart it.
				if (audioService != null) {
					final Playlist curPlaylist = audioService.getPlaylist();
					if (curPlaylist == null) {
						matchesCurrent = true;
					} else if (curPlaylist.isSamePlaylist(playlist)) {
						matchesCurrent = true;
					}
				}
				// Stored modes override whatever modes the loaded playlist carried.
				final Playlist.RepeatMode repeatMode = 
						loadRepeatMode();
				final Playlist.ShuffleMode playbackOrder =
						loadShuffleMode();
				// This local shadows the field, hence the Audio144624.this qualifiers on the lines
				// that follow.
				Playlist playlist = Audio144624_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Audio144624.this.playlist = playlist;
					Audio144624.this.playlist.repeatMode = repeatMode;
					Audio144624.this.playlist.shuffleMode = playbackOrder;
					applyLoadedPlaylist(Audio144624.this.playlist);
					refreshPlaylistView();
					updateRepeatIcon(loadRepeatMode());
					updateShuffleIcon(loadShuffleMode());
					// Save the new playlist
					savePlaylistFile();
					
					// Now restart the new playlist
					if (matchesCurrent) {
						// The service is given the new instance again, even where
						// applyLoadedPlaylist already did so, and its resumePosition cleared.
						audioService.setPlaylist(Audio144624.this.playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBarState();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// We need to expand the playlist from the resources
				expandPlaylist();
			} else if ("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If the current playlist is the same, we'll reset it.
				if (audioService != null) {
					final Playlist curPlaylist = audioService.getPlaylist();
					if (curPlaylist == null) {
						matchesCurrent = true;
					} else if (curPlaylist.isSamePlaylist(playlist)) {
						matchesCurrent = true;
					}
				}
				final Playlist.RepeatMode repeatMode = 
						loadRepeatMode();
				final Playlist.ShuffleMode playbackOrder =
						loadShuffleMode();
				Playlist playlist = Audio144624_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Audio144624.this.playlist = playlist;
					Audio144624.this.playlist.repeatMode = repeatMode;
					Audio144624.this.playlist.shuffleMode = playbackOrder;
					applyLoadedPlaylist(Audio144624.this.playlist);
					refreshPlaylistView();
					updateRepeatIcon(loadRepeatMode());
					updateShuffleIcon(loadShuffleMode());
					
					// Now restart the new playlist
					if (matchesCurrent) {
						audioService.setPlaylist(Audio144624.this.playlist);
						audioService.resumePosition = 0;					
					}
				}
				hideRefreshSpinner();
			} else if ("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is parsed with valueOf, so it must be a PlaylistStatus name;
				// only ERROR_EXPANDING acts, by hiding the spinner.
				final String statusString = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Marks the row current, then plays it only if the adapter returns an item there and the
	 * service is connected; otherwise only the index changes. The play intent carries the row
	 * index, and the service is bound if it is not yet.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		// recyclerView must exist here; it is set in onCreate and used without a check.
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			item = ((PlaylistAdapter)adapter).getItem(position);
		}
		if (item != null && audioService != null) {
			// Start playing
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoStart(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra(
					"com.meldetec.teloletbusmajulancar.extra.TRACK_INDEX", 
					position);
			// After the play intent, titleView is cleared: updateSeekBarState writes the title
			// only while titleView is null, so the next update shows the new track's title.
			startService(serviceIntent);
			
			// Forces metadata update
			titleView = null;
			
			// Register to receive updates from playback service
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarState();
			}
		}
	}
	
	/**
	 * statusText is kept even when the view is missing, so onSaveInstanceState saves it and the
	 * receivers can compare against it.
	 */
	private void setTrackTitleText(final String statusText) {
		this.statusText = statusText;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Turning shuffle on reshuffles this playlist from the current position. The service's
	 * playlist is reshuffled only when hasSameOrder reports a different track set. The mode is
	 * stored with commit(), which writes synchronously.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode playbackOrder, final String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = playbackOrder;
			if (playbackOrder == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle from current position
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = playbackOrder;
			if (playbackOrder == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameTracks = false;
				if (playlist != null) {
					sameTracks = audioServicePlaylist.hasSameOrder(playlist);
				}
				if (!sameTracks) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(playbackOrder);
		
		
		// Persistent storage
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, playbackOrder.name());
				editor.commit();
			}
		}

		// Only the toolbar button passes toast text; the options menu passes null.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}		
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and stores the name with
	 * a synchronous commit, so the next loadRepeatMode returns it.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		// Persistent storage
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Example: title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)". Title and
	 * album alone give "Intro (Live)". Without a title the URI is used instead. The URI is
	 * appended after a space when hasShareableUri() is true. A non-empty result is wrapped in
	 * listening_to.
	 */
	private String describeTrack(final AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackDescription = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean addArtist = artist != null && artist.length() > 0;
				boolean addAlbum = album != null && album.length() > 0;
				boolean addYear = year != null && year.length() > 0;
				if (addArtist || addAlbum || addYear) {
					trackDescription += " (";
					if (addArtist) {
						trackDescription += artist;
						if (addAlbum) {
							trackDescription += ", " + album;
						}
						if (addYear) {
							trackDescription += ", " + year;
						}
					} else {
						if (addAlbum) {
							trackDescription += album;
							if (addYear) {
								trackDescription += ", " + year;
							}
						} else if (addYear) {
							trackDescription += year;
						}
					}
					trackDescription += ")";
				}
				// The URI is appended only for a titled item; an untitled one is described by its
				// URI alone.
				if (item.hasShareableUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}
		return trackDescription.length() > 0
				? getString(R.string.listening_to, trackDescription) : trackDescription;
	}

	/**
	 * Looked up on first use and then kept; when the view is missing the text is dropped.
	 */
	private void setCurrentTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTimeText(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Play and pause are shown as a pair, one visible and the other GONE; the flag is forced to
	 * not playing when the service holds another playlist.
	 */
	private void updatePlayPauseVisibility(final boolean playing) {
		boolean isPlaying = playing;
		if (!isPlayingThisPlaylist()) {
			// A different playlist was loaded in the Audio service, 
			// so we probably have to update our UI.
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Both the service and a playlist must exist, and the comparison uses Playlist.isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Starts expansion from resources: a playlist carrying the path, stored modes and owner class
	 * is placed in the manager's static slot, then the EXPAND intent names the four resource
	 * arrays and the JSON file to save afterwards. The result arrives as PLAYLIST_EXPANDED or
	 * ERROR, and the spinner shows meanwhile.
	 */
	private void expandPlaylist() {		

    	final Intent intent = 
    			new Intent(
    					"com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.action.EXPAND", 
    					null, 
    					getApplicationContext(), 
    					Audio144624_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);

		playlistExpander.path = "Audio144624/playlist_607783_417767_144624";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		// Restore previous playback order and repeat mode
		playlistExpander.shuffleMode = loadShuffleMode();
		playlistExpander.repeatMode = loadRepeatMode();
		// Set ownerName to activity class name
		playlistExpander.ownerClassName = this.getClass().getName();
		
		// Make expandable playlist available to the playlist manager
		Audio144624_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

		// Set intent extras to pass expansion data in via Intent
		intent.putExtra(
				"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio144624_track_files);
		intent.putExtra(
				"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio144624_track_titles);
		intent.putExtra(
				"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio144624_track_descriptions);
		intent.putExtra(
				"com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio144624_track_types);
		intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144624_playlist.json");	
		intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Kick off the expansion
		startService(intent);
		
		// Visual feedback on expansion
		showRefreshSpinner();
	}
	
	/**
	 * Asks the manager to load the saved JSON playlist with maxAge in milliseconds; the answer is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist in the
	 * receiver.
	 */
	private void loadPlaylist(final long maxAge) {	

    	final Intent intent = 
    			new Intent(
    					"com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.action.LOAD", 
    					null, 
    					this, 
    					Audio144624_PlaylistManager.class);
		
		// Set intent extras to pass load data in via Intent
		intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144624_playlist.json");	
		intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		// Kick off the load
		startService(intent);
	}
	
	/**
	 * SHUFFLE only retints the current drawable in activeColor; SEQUENTIAL and any other value
	 * reset the shuffle drawable and tint it inactive.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode playbackOrder) {
		
		ImageButton imageView = 
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (playbackOrder) {
			case SHUFFLE:
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:		
			default:
				imageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat icon in the inactive color, ALL_TRACKS the same
	 * icon in activeColor, and ONE_TRACK the repeat-one icon in activeColor.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		
		ImageView imageView = 
				(ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				// The second setColorFilter replaces this one, so the icon ends up tinted with
				// activeColor.
				imageView.setColorFilter(primaryColor);
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:					
				imageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * -1 means no color was supplied: activeColor then comes from the toolbar theme's primary text
	 * color, or keeps its previous value if the theme has none. -1 is also the int for opaque
	 * white, so that color cannot be passed explicitly. inactiveColor is the theme's secondary
	 * text color derived from activeColor, and each toolbar control is retinted.
	 */
	private void applyToolbarColors(final int activeColor) {
		
		if (activeColor == -1) {
			// Get fallback
			int toolbarThemeId = 
					ThemeUtils.resolveResourceId(this,
							R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		} else {
			this.activeColor = activeColor;
		}
		
		// Inactive color
		inactiveColor = this.activeColor;
		int toolbarThemeId = 
				ThemeUtils.resolveResourceId(this,
						R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = 
					ThemeUtils.getSecondaryTextColor(
							ThemeUtils.createThemedContext(this, toolbarThemeId), 
							this.activeColor);
		}
		
		// Toolbar play button
		ImageView imageView = 
				(ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
			
		// Toolbar pause button
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Toolbar title
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		// Toolbar time elapsed
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		// Toolbar skip prev icon
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Toolbar skip next icon
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Toolbar shuffle icon
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Toolbar repeat icon
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Toolbar total time
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Re-finds the seek bar and enables it only while the service holds this playlist. With a
	 * track loaded it sets the maximum to the duration, shows position and total (0:00 for -1),
	 * and schedules seekBarUpdater one second later if playing. A user drag seeks the service and
	 * updates the elapsed label.
	 */
	private void updateSeekBarState() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null &&
					isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Uses the service's own playing flag so the buttons match even when no broadcast
				// has arrived.
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Refreshes the position once a second and re-posts itself only while the service is playing,
	 * so the chain ends on pause or stop.
	 */
	private Runnable seekBarUpdater =  new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The manager reads the playlist from its static slot, so this playlist is placed there before
	 * the SAVE intent is sent.
	 */
	private void savePlaylistFile() {
    	final Intent intent = 
    			new Intent("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.action.SAVE", null, this, 
    					Audio144624_PlaylistManager.class);
		intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144624_playlist.json");
		Audio144624_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Needs the layout manager; a list with no fully visible row saves index 0. Player state and
	 * current index are written only when a playlist exists, and commit writes synchronously.
	 */
	private void savePlaybackPrefs() {
		// Save the position of the first visible item so we
		// can restore it.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_ListIndex, listIndex);
					if (playlist != null) {
						editor.putString(KEY_PlayerState, playlist.playerState.name());
						editor.putInt(KEY_CurrentTrack, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission. If the permission is now
		// granted and both pending fields are set, the storage step runs next; if it is still
		// refused, the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back button pressed.
		super.onBackPressed();
	}
	
	/**
	 * Play hands this playlist to the service and starts its current row; prev and next go through
	 * the service when it holds this playlist and otherwise only move this playlist's index and
	 * redraw the rows. The shuffle button toggles the stored mode and the repeat button cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int viewId = view.getId();
	        if (viewId == R.id.play) {
	    		if (audioService != null) {
	    			audioService.setPlaylist(playlist);
	    			audioService.resumePosition = 0;
	    			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, 
	    					audioService.getClass());
	    			serviceIntent.putExtra(
	    					"com.meldetec.teloletbusmajulancar.extra.TRACK_INDEX", 
	    					((playlist != null) ? playlist.getCurrentIndex() : 0));
	    			serviceIntent.putExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 
	    					0);
	    			startService(serviceIntent);
	    		}
	        } else if (viewId == R.id.pause) {
	    		if (audioService != null) {
	    			Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
	    					audioService.getClass());
	    			startService(serviceIntent);
	    		}
	        } else if (viewId == R.id.stop) {
	    		if (audioService != null) {
	    			Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
	    					audioService.getClass());
	    			startService(serviceIntent);
	    		}
	        } else if (viewId == R.id.prev) {
	    		if (isPlayingThisPlaylist()) {
	    			Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
	    					audioService.getClass());
	    			startService(serviceIntent);
	    		} else if (playlist != null) {
	    			playlist.previous();
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist,
	    					Toast.LENGTH_LONG).show();
	    			
	    		}
	        } else if (viewId == R.id.next) {
	        	if (isPlayingThisPlaylist()) {
	    			Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
	    					audioService.getClass());
	    			startService(serviceIntent);
	    		} else if (playlist != null) {
	    			playlist.advance(Playlist.AdvanceReason.MANUAL);
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist,
	    					Toast.LENGTH_LONG).show();
	    			
	    		}
	        } else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode playbackOrder = loadShuffleMode();
				if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
	        } else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
	        }
		}
	}

	/**
	 * Inflates the control stub and wires its buttons, sets up the list, restores saved state,
	 * then obtains the playlist. If the manager is idle, an expandable playlist is loaded from its
	 * saved file and a static one is built from the resource arrays at once. If the manager is
	 * busy, its broadcasts deliver the playlist later and only the flags are set here.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio144624_activity_title);
		
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			controls.setInflatedId(View.NO_ID);
			View stubView = controls.inflate();
			if (stubView == null) {
				controls.setVisibility(View.GONE);
			}
		}
		// Get music control buttons and add OnClickListeners
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton =
				(ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton =
				(ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton =
				(ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; it is used without a null check here and in
		// several other methods.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppDefaults.getThemeIndex(this);
		}
		
		// Load app state, if any
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_ShowingTrackInfo);
			lastErrorHtml = savedInstanceState.getString(KEY_LastErrorHtml);
			pendingItem = savedInstanceState.getParcelable(KEY_GettingTrackInfo);
			// A fetch in progress counts as pending info, as does a dialog on screen.
			trackInfoPending = (pendingItem != null) ? true : showingTrackInfo;
			trackTitle = savedInstanceState.getString(KEY_TrackInfoTitle);
			trackAlbum = savedInstanceState.getString(KEY_TrackInfoAlbum);
			trackArtist = savedInstanceState.getString(KEY_TrackInfoArtist);
			trackYear = savedInstanceState.getString(KEY_TrackInfoYear);
			trackShoutcast = savedInstanceState.getString(KEY_TrackInfoShoutcast);
			trackDescription = savedInstanceState.getString(KEY_TrackInfoDescription);
			scrollY = savedInstanceState.getInt(KEY_TrackInfoScrollY, 0);
			statusText = savedInstanceState.getString(KEY_StatusText);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressAnimating = savedInstanceState.getBoolean(KEY_ProgressAnimating);
			needRefresh = savedInstanceState.getBoolean(KEY_NeedRefresh);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PlaylistExpandable);
		} else {
			trackInfoPending = false;
		}
		
		pendingPlaylistLoad = false;
		if (!Audio144624_PlaylistManager.isLoadingOrExpanding(this)) {
			
			playlistExpandable = 
					Playlist.isExpandable(this, 
							R.array.Audio144624_track_types,
							R.array.Audio144624_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A saved file up to one day old is accepted normally; with track info showing or
				// pending the limit becomes 0.
				final long playlistMaxAge = 
						(!showingTrackInfo && !trackInfoPending) ?
									86400000L : // 1 day = 24 * 60 * 60 * 1000 msec
									0L;
				loadPlaylist(playlistMaxAge);
			} else {
				Playlist.PlaylistBuilder playlistExpander = 
						new Playlist.PlaylistBuilder(this);
				playlistExpander.path = "Audio144624/playlist_607783_417767_144624";
				// Set resources if and only if loading a static Playlist
				Playlist.PlaylistBuilder trackExpander = playlistExpander.fromResources(
						this, 
						R.array.Audio144624_track_files, 
						R.array.Audio144624_track_titles,
						R.array.Audio144624_track_descriptions, 
						R.array.Audio144624_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = loadShuffleMode();
				trackExpander.repeatMode = loadRepeatMode();
				trackExpander.ownerClassName = this.getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, expandability is worked out from the
				// resources; after recreation the bundle values are kept.
				needRefresh = playlistExpandable = 
						Playlist.isExpandable(this, 
								R.array.Audio144624_track_types,
								R.array.Audio144624_track_files);
			}
			// If an expansion is running the spinner is requested, so it shows once the menu is
			// built.
			if (Audio144624_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.showBanner(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
		
		final Display display =
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 takes the theme's colors until onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
		
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Report that Activity does NOT handle custom window color
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * An obtained color of -1 leaves the controls background unchanged; the secondary color is
	 * passed on, with -1 again meaning the theme fallback.
	 */
	@Override
	protected void onToolbarSwatchReady(final int obtainedColor, final int secondaryColor) {
		if (obtainedColor != -1) {
			toolbarColor = obtainedColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(secondaryColor);
	}
	
	/**
	 * Managed dialogs are cached per id until removeDialog. Cancelling the progress dialog cancels
	 * the running task and removes the dialog only when a task exists. Dismissing the info dialog
	 * with OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO: 
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			    
			((ProgressDialog)dialog).setIndeterminate(true);
			
			((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				
			});
            break;
		case DIALOG_TRACK_INFO:
			infoDialogView = 
					LayoutInflater.from(this).inflate(
							R.layout.audio_track_info,
							null);
			dialog =
					new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
								
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
								
							})
							.create();
			break;
		default:
			dialog = 
					super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Runs on every showDialog. For DIALOG_TRACK_INFO each of artist, album, year, stream details
	 * and description is shown only when its text is non-empty. For DIALOG_GETTING_TRACK_INFO it
	 * starts the task that fits pendingItem, and the callbacks are given this activity and the
	 * item.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		if (id == DIALOG_TRACK_INFO) {
			if (!showingTrackInfo) {
				return;
			}
			if (infoDialogView == null) {
				return;
			}
			TextView titleView =
					(TextView)infoDialogView.findViewById(R.id.title_text);
			if (titleView != null) {
				if (trackTitle != null &&
						trackTitle.length() > 0) {
					titleView.setText(trackTitle);
				} else {
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}
			View artistHeading =
					infoDialogView.findViewById(R.id.artist_heading);
			View artistLine =
					infoDialogView.findViewById(R.id.artist_line);
			TextView artistTextView =
					(TextView)infoDialogView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumHeading =
					infoDialogView.findViewById(R.id.album_heading);
			View albumLine =
					infoDialogView.findViewById(R.id.album_line);
			TextView albumTextView =
					(TextView)infoDialogView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearHeading =
					infoDialogView.findViewById(R.id.year_heading);
			View yearLine =
					infoDialogView.findViewById(R.id.year_line);
			TextView yearTextView =
					(TextView)infoDialogView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading =
					infoDialogView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine =
					infoDialogView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView =
					(TextView)infoDialogView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descriptionHeading =
					infoDialogView.findViewById(R.id.description_heading);
			View descriptionLine =
					infoDialogView.findViewById(R.id.description_line);
			TextView descriptionTextView =
					(TextView)infoDialogView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted so it runs after the dialog has laid out its text.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, scrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Test for remote Shoutcast v2 stream
				if (item.type.isLiveStream()) {
					if (hasNewErrorPage(item.uri)) {
						pendingItem = item;
						final HtmlFetchTask htmlFetchTask =
								new HtmlFetchTask(new Audio144624_TrackInfoDownloadCallback(this, item));
						currentTask = htmlFetchTask;
						htmlFetchTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;
					final TrackInfoListener listener = new Audio144624_TrackInfoReadyListener(this, item);
					// Assets are read through a file descriptor from the AssetManager; any other
					// item is probed by URI with StreamInfoTask.
					if (item.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						currentTask = assetInfoTask;
						try {
							String fileName = item.uri;
							String baseFolder = playlist.folder;
							// The playlist folder is prefixed when set: folder "audio" and URI
							// "a.mp3" open "audio/a.mp3"; a null or empty folder opens the URI as
							// is. playlist must not be null here.
							if (baseFolder != null && !"".equals(baseFolder)) {
								fileName = baseFolder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ioe) {
							// A missing asset clears the task fields and posts the fallback
							// runnable instead of a task.
							ioe.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio144624_TrackInfoFallback(this, item));
							}
						}
					} else {
						final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						currentTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item the error runnable is posted instead.
				handler.post(new Audio144624_TrackInfoErrorRunnable(this));
			}
		}
	}
	
	/**
	 * Binds to AudioService with a START intent unless bound or already requested, registers the
	 * three receivers once each, then syncs the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Read preference settings for player type
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Setup the connection
		if (!serviceBound && !bindRequested) {
    		bindRequested = true;
			Intent serviceIntent = 
    				new Intent("com.meldetec.teloletbusmajulancar.audio.action.START",
    						null,
    						this,
    						AudioService.class);
			serviceIntent.putExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 
					0);
			bindService(serviceIntent, 
					playbackConnection, 
					Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// Create and register receiver for Audio broadcast Intents
			// that are important to this activity.
			IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.broadcast.STATE_CHANGED");
			filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.POSITION_CHANGED");
			filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.TRACK_CHANGED");
			filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			// Create and register receiver for SetRingtone broadcast Intents
			// that are important to this activity.
			IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meldetec.teloletbusmajulancar.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			// Create and register receiver for PlaylistManager broadcast
			// Intents that are important to this activity.
			IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.meldetec.teloletbusmajulancar.Audio144624.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Async updates will start only if service is playing the intended playlist
		updateSeekBarState();		
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters each receiver and drops cached view references so the next
	 * lookups find fresh views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Audio144624_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A requested bind is undone too, because bindService registered the connection when it
		// was called, before any connection arrived.
		if (serviceBound || bindRequested) {
			// Unregister and unbind
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioReceiver != null) {
			// Unregister this receiver
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			// Unregister this receiver
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			// Unregister this receiver
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Reset pointer to TextView
		titleView = null;
		
		// Reset pointer to seekbar
		seekBar = null;
		
		hideRefreshSpinner();
		
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Home button pressed.
	}
	
	/**
	 * Each item's id is the row index and its group is the action (6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid index adds
	 * nothing, and ringtone also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int currentIndex) {
		// Populate context menu with menu items.
		if (playlist != null && playlist.isValidIndex(currentIndex)) {
			AudioItem item = playlist.getItem(currentIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, currentIndex, Menu.NONE, 
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, currentIndex, Menu.NONE, 
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, currentIndex, Menu.NONE, 
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, currentIndex, Menu.NONE, 
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, currentIndex, Menu.NONE, 
						R.string.audio_context_menu_share);
			}
		}
	}

	/** Called when the activity will start
	 * interacting with the user. At this point the
	 * activity is at the top of the activity stack, with
	 * user input routed to it.
	 */
	@Override
	protected void onResume() {

		super.onResume();		
	}
	
	/**
	 * List position and player state are saved on every pause, so refreshPlaylistView can restore
	 * the row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackPrefs();
		
		retainingInstance = false;
	}

	/**
	 * The info dialog's scroll offset is read from the live view only while the dialog is showing;
	 * the other values are saved as they stand.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable(KEY_GettingTrackInfo, pendingItem);
		}
		outState.putString(KEY_LastErrorHtml, lastErrorHtml);
		outState.putBoolean(KEY_ShowingTrackInfo, showingTrackInfo);
		if (showingTrackInfo) {
			if (infoDialogView != null) {
				View scrollView = 
						infoDialogView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollY = scrollView.getScrollY();
					outState.putInt(KEY_TrackInfoScrollY, scrollY);
				}
			}
		}
		outState.putString(KEY_TrackInfoTitle, trackTitle);
		outState.putString(KEY_TrackInfoAlbum, trackAlbum);
		outState.putString(KEY_TrackInfoArtist, trackArtist);
		outState.putString(KEY_TrackInfoYear, trackYear);
		outState.putString(KEY_TrackInfoShoutcast, trackShoutcast);
		outState.putString(KEY_TrackInfoDescription, trackDescription);
		outState.putBoolean(KEY_ProgressAnimating, progressAnimating);
		outState.putBoolean(KEY_NeedRefresh, needRefresh);
		outState.putBoolean(KEY_PlaylistExpandable, playlistExpandable);
		outState.putString(KEY_StatusText, statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only expandable playlists reload here: status EXPANDED expands again from resources, SAVED
	 * loads the file with a one-day limit (24 * 60 * 60 * 1000 = 86,400,000 ms), and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();
		
		if (playlistExpandable) {
			
			AdManager.refresh();
			
			PlaylistStatus playlistStatus = Audio144624_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				
				// Read the playlist file instead of re-expanding from resources
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Cancels an unfinished info fetch and drops the pending item and the service reference;
	 * unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;

		
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is kept across a configuration change; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// The request code is the menu type that was passed to requestPermissions, and
		// pendingTrackPosition holds the track position. Type 3 becomes sound type 4. An empty
		// grantResults array sets nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending fields are cleared for every request code, including those passed to super.
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}
}
