/*
 * Shows one audio playlist as a scrolling list with a player bar, and controls playback through a
 * bound AudioService. The playlist is either built directly from the Audio144626 track resource
 * arrays or, when Playlist.isExpandable says so, loaded and expanded by
 * Audio144626_PlaylistManager, which reports back through broadcasts that PlaylistManagerReceiver
 * handles. onStart binds the audio service and registers three receivers, and onStop undoes both.
 * Between those calls, service broadcasts update the seek bar, the time labels, the play and pause
 * buttons and the list rows. Shuffle and repeat modes are kept in one shared preferences file and
 * applied to both the local and the service playlist. Context menu actions share a track, open a
 * track info dialog filled by background tasks, or set a track as a system sound after a
 * write-settings step and then a storage permission step.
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
 * Serves as its own click listener for the player bar buttons (onClick), as the row tap listener
 * (onTrackSelected) and as the row context menu builder (onCreateItemContextMenu) for
 * PlaylistAdapter. refreshList passes it to the adapter in those roles.
 */
public class Audio144626 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
    // File access request codes
    private static final int REQUEST_READ_FOR_RINGTONE = 1;
    /**
     * Each REQUEST_READ_FOR_* value is used both as the runtime permission request code and as the
     * value parked in pendingPermissionCode. requestStoragePermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types of
     * RingtoneManager.
     */
    private static final int REQUEST_READ_FOR_NOTIFICATION = 2;
    private static final int REQUEST_READ_FOR_ALARM = 3;

    // Write settings permission request code
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * A value of -1 means not yet resolved. onCreate fills it from AppDefaults, and both share
     * actions pass it to AppDefaults.getAppName when they build the fallback share text.
     */
    int themeIndex = -1;

    // Context menu groups
    private static final int MENU_RINGTONE_ITEM = 1;
    /**
     * Context menu entries carry one of these values as their group id and the row position as
     * their item id, so onContextItemSelected switches on getGroupId and reads the position from
     * getItemId. onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6 only. The play, download,
     * cache and stop groups are handled in onContextItemSelected for any item that carries them.
     */
    private static final int MENU_NOTIFICATION_SOUND_ITEM = 2;
    private static final int MENU_ALARM_SOUND_ITEM = 3;
    private static final int MENU_SHARE_ITEM = 4;
    private static final int MENU_TRACK_INFO_ITEM = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int MENU_DOWNLOAD_ONLY_ITEM = 12;
    private static final int MENU_CANCEL_DOWNLOAD_ITEM = 13;
    private static final int MENU_PLAY_ITEM = 14;
    private static final int MENU_PLAY_TRACK_ITEM = 15;
    private static final int MENU_PAUSE_TRACK_ITEM = 16;
    private static final int MENU_STOP_ITEM = 17;
    private static final int MENU_RESTART_ITEM = 18;
    private static final int MENU_DELETE_CACHE_ITEM = 19;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * These are ids for the activity's managed dialogs (showDialog, onCreateDialog,
     * onPrepareDialog). DIALOG_GETTING_INFO shows a spinner, and preparing it starts the
     * background fetch. The fetch result ends in showTrackInfo, which removes the spinner and
     * shows DIALOG_TRACK_INFO.
     */
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * When both values are -1, no set-as-sound request is pending. They carry the request across
     * the system settings screen and the permission prompt. They go back to -1 when the request is
     * carried out, refused or cancelled.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Activity state
    boolean showingTrackInfo;

    // Track Info Dialog info
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it while the
     * dialog is showing, and onPrepareDialog posts a scrollTo with it, so a recreated dialog
     * reopens at the same place. showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * These are the texts the track info dialog displays. showTrackInfo sets them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides the
     * heading, divider and text of any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set from the context menu's track info entry,
     * cleared by showTrackInfo, a failed asset open or a cancelled spinner, and saved as a
     * parcelable so onCreate can tell that a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The background task fetching track info. It is cancelled when the user cancels the progress
     * dialog and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares URLs with this value. A live stream whose uri equals it skips the HTML
     * fetch and gets basic info straight away. The value is saved and restored with the instance
     * state. Declaring it volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    // Player status
    private int controlsColor;
    /**
     * controlsColor holds the toolbar swatch background applied to the controls bar. statusText is
     * the last text passed to setTrackTitle; the stop handling compares it with the no_track
     * string, and it is saved across recreation.
     */
    private String statusText;
    /**
     * The toast is created on first use and reused, so each message after the first only swaps the
     * text on the same Toast object.
     */
    private Toast toast = null;
    /**
     * applyToolbarColors replaces both starting values. accentColor tints the play, pause,
     * previous and next buttons and the title and time texts. iconColor tints the shuffle and
     * repeat indicators in their inactive state, and the active modes use accentColor.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    // Services
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested records a bindService call
     * that has not yet been undone, so onStart and playTrack do not bind twice and onStop unbinds
     * even when the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and set back to null in onStop. As a result, each receiver is registered at
     * most once between a start and the matching stop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * cacheConnection sets these fields. Until audioCacheService is set, the delete and download
     * context actions fall back to starting AudioCacheService with an intent, and the cache checks
     * in cacheFileExists report false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncListener loadingTask;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Menu items
    private boolean ringtoneMenuEnabled = true;
    /**
     * All of these start as true. The ringtone, notification, alarm and share flags decide both
     * whether a context entry is added and whether a chosen entry is acted on. shareActionEnabled
     * keeps or removes the share action in the options menu.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Status
    private boolean statusVisible = false;

    // Handler
    private final Handler handler = new Handler();

    // Rotation
    private int displayRotation = -1;

    // Playlist
    protected RecyclerView recyclerView;
    /**
     * onPause and the refresh action use it to record the first fully visible row, and refreshList
     * uses it to scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. onServiceConnected can replace it with the service's instance
     * when both describe the same tracks, and from then on both sides hold one object.
     * PlaylistManagerReceiver replaces it with the manager's current playlist.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. It chooses
     * between the manager path and building the playlist in place, and it controls whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * While set, refreshList or onServiceConnected starts track 0 and then clears the flag.
     * onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;

    // Orientation and state
    private boolean retainingInstance;
    private static boolean firstLaunch = true;

    // Action bar
    private MenuItem refreshMenuItem;
    /**
     * True when the options menu should keep the refresh item, which onCreate sets for expandable
     * playlists. It is saved across recreation so that a rebuilt menu still includes the item.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before refreshMenuItem existed.
     * onCreateOptionsMenu shows the spinner when the value is set. The value is also saved across
     * recreation so the spinner comes back after a rotation.
     */
    private boolean refreshing;

    // Parent activity checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Cache and playlist cleanup task
    private CacheCleanupTask cacheCleanupTask;

    // Player UI
    private ImageButton playButton;
    /**
     * These views are looked up on first use and then kept. onStop clears trackTitleView and
     * seekBar, and playTrack clears trackTitleView, so the next use looks them up again in the
     * current layout.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Builds the share text for an item. A titled item gets the non-empty album, artist and year
     * in brackets, and URL items get their URI appended. For example, title "Song", album "Live"
     * and artist "Band" give "Song (Live, Band)". An item without a title is described by its URI
     * alone, and a null item by an empty string; a non-empty result goes inside the listening_to
     * text.
     */
    private String describeItem(AudioItem item) {
        // A null item, or one without a title, goes to the uri branch below. For a null item the
        // uri is also taken as empty, so the method returns an empty string.
        String description = (item != null) ? item.title : "";

        if (item != null && description != null && description.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean albumNotEmpty = album != null && album.length() > 0;
            boolean artistNotEmpty = artist != null && artist.length() > 0;
            boolean yearNotEmpty = year != null && year.length() > 0;

            if (albumNotEmpty || artistNotEmpty || yearNotEmpty) {
                description += " (";
                if (albumNotEmpty) {
                    description += album;
                    if (artistNotEmpty) {
                        description += ", " + artist;
                    }
                    if (yearNotEmpty) {
                        description += ", " + year;
                    }
                } else if (artistNotEmpty) {
                    description += artist;
                    if (yearNotEmpty) {
                        description += ", " + year;
                    }
                } else if (yearNotEmpty) {
                    description += year;
                }
                description += ")";
            }

            // Only items reporting a shareable uri get it appended, after one space. For example,
            // "Song (Live, Band)" becomes "Song (Live, Band) " followed by the item's uri.
            if (item.hasShareableUri()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        } else {
            // An untitled item is described by its uri alone, and a missing or empty uri gives an
            // empty description.
            String uri = (item != null) ? item.uri : "";
            if (uri != null && uri.length() > 0) {
                description = item.uri;
            } else {
                description = "";
            }
        }

        // Only a non-empty description goes into the listening_to format. An empty one is returned
        // as it is, so both share paths can see the empty length and use the app name instead.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * First records the request code and row so that the rationale dialog and
     * onRequestPermissionsResult can find them. When WRITE_EXTERNAL_STORAGE is missing, it asks
     * for it, showing the rationale dialog first if the system advises one. When the permission is
     * already held, it calls setAsSound straight away and clears the pending pair.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // showConfirmDialog sends both the OK and the Cancel button to this
                            // listener, so the button id decides the outcome. Positive asks the
                            // system for the permission, and any other button drops the pending
                            // request.
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio144626.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionCode
                                    );
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No rationale is needed, so the system prompt appears directly. Its answer comes
                // back in onRequestPermissionsResult under the same requestCode.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // The permission is already granted, so no result callback will arrive and the chosen
            // sound is set here instead.
            switch (requestCode) {
                case REQUEST_READ_FOR_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_READ_FOR_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_READ_FOR_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Runs once the bind completes. It takes the AudioService from the binder's weak-style
     * serviceRef, refreshes the seek bar and buttons, restores blinking for a paused player,
     * reconciles the two playlists and then repaints the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service gets the same blinking time label that a Paused broadcast would
            // start.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist, the activity adopts that
                // instance only when isSamePlaylist matches, and leaves a different playlist
                // alone. A missing or empty service playlist is replaced by this activity's list.
                // In both cases resumePosition is set to 0 and autostart is turned off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }
                // A refresh that was waiting for the service starts the first track now that the
                // service is available.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // The indicators come from the saved preferences, not from the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * On connection, keeps the cache service and asks it to queue a load from
     * Audio144626_cache.dat. On disconnection, clears both the flag and loadingTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueLoad("Audio144626_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            loadingTask = null;
        }
    };

    /**
     * Shows exactly one of the two buttons: pause while playing and play otherwise. The flag is
     * combined with isPlayingThisPlaylist, so while the service plays another playlist this screen
     * shows play. Each button is looked up lazily and skipped if it is absent from the layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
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

    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // statusVisible flips on every run, so successive runs alternate between VISIBLE and
            // INVISIBLE. How often it runs is up to BlinkController.
            if (currentTimeView != null) {
                if (statusVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stopping also forces the label to be visible, so a stop during the hidden phase does not
     * leave the time hidden. Nothing happens while currentTimeView has not been looked up.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on the Stopped broadcast to put the bar back at 0 and the label at 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Returns true only when the cache service is connected, the uri is non-empty and a file
     * exists at the cache path for that uri. CacheCleanupTask uses it to clear cached flags whose
     * file is gone.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a known service or a new playlist. When the service has no
        // playlist, the new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist equals the one this activity already holds, no
                // remapping is needed. Otherwise the new list must describe the same tracks; if it
                // does not, the method returns early and the service keeps its own playlist
                // untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by uri. For example, after a reload that
                    // moved the playing track from index 3 to index 5, the new list gets index 5.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that stays -1 or falls outside the new list leaves the new list's
                    // own current index as it was.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes on the service's playback state, which savePlaylistState
                // later stores as playerState.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // resumePosition is set back to 0 whenever the service receives a playlist here, just
            // as it is in playTrack and onServiceConnected.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Applies player broadcasts to the UI, but only while the service plays this activity's
     * playlist. Broadcasts about another playlist are dropped before the action is even examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.meldetec.teloletbusmajulancar.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateName = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.STATE");
                    intent.getIntExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant, and NullPointerException when the STATE extra is
                    // missing.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerStateName);
                    switch (playbackState) {
                        // When preparing, the title comes from the service, the pause button is
                        // shown, blinking stops and the position resets to 0 and 0:00 before any
                        // progress arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // A stop clears the title unless it currently reads no_track. A stopped
                        // player therefore shows either an empty title or the no-track text, never
                        // the previous track's name.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change rebinds all list rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.meldetec.teloletbusmajulancar.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The same position value moves the bar and, formatted by TimeFormatter,
                        // becomes the current time label. Position broadcasts are ignored while
                        // the seek bar has not been looked up.
                        int position = intent.getIntExtra("com.meldetec.teloletbusmajulancar.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.meldetec.teloletbusmajulancar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.NOW_PLAYING_TEXT");
                    // Empty text falls back to no_track. While the player is stopped, a real title
                    // is replaced with empty text unless the shown title is already no_track,
                    // which matches the Stopped branch above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.meldetec.teloletbusmajulancar.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes are reflected through the state and text broadcasts.
                } else if ("com.meldetec.teloletbusmajulancar.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title, and a missing message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from Audio144626_PlaylistManager. Loaded and expanded playlists are read
     * from the manager's static current playlist, a failed load triggers an expansion, and an
     * expansion error stops the refresh spinner. PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, so it compares the service's list
                // with the old local list. A service without any playlist counts as a match.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Restore shuffle and repeat.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The saved shuffle and repeat preferences override whatever modes the loaded file
                // holds. The order is: remap the service, refresh the list, repaint the
                // indicators, then save.
                Playlist savedPlaylist = Audio144626_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // Save state of new playlist
                    savePlaylist();

                    // When the old list matched the service, the service also takes the newly
                    // loaded instance, so both sides again share one object.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expansion, which rebuilds the playlist from
                // resources and saves it afterwards because SAVE_AFTER_EXPANDING is true.
                expandPlaylist();
            } else if ("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled the same way as a load, except that nothing is saved here, since the
                // manager was asked to save after expanding. The refresh spinner stops even when
                // no playlist came back.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Restore shuffle and repeat.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist savedPlaylist = Audio144626_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING has a visible effect, which is stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // No feedback is shown for either result.
            if (!"com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.meldetec.teloletbusmajulancar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that makes cache records match the files and the playback state. It clears
     * cached flags whose file is gone or whose caching is off, starts auto-downloads for queued
     * items, sets stale PLAYING or STREAMING rows to STOPPED, and marks the current item PLAYING,
     * STREAMING or PAUSED. It returns whether any record changed, so that onPostExecute redraws
     * the list only when needed.
     */
    final class CacheCleanupTask extends AsyncTask
    {
        Audio144626 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updateAdapter = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isOnThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, the current item is an empty
                    // item, so isSameTrack matches no row and no row is marked as playing.
                    AudioItem currentItem = (isOnThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
                                // A cached flag is kept only if caching is enabled and the file
                                // still exists. For example, with caching turned off, every cached
                                // record in this playlist loses its flag in one pass.
                                if (cacheItem.cached && !(cacheEnabled && activity.cacheFileExists(sourceUri))) {
                                    activity.audioCacheService.setCached(sourceUri, false);
                                    updateAdapter = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download applies only to queued, cacheable, non-live items.
                                // The third argument to download is false, the same as the
                                // download-only context action, where it matches AUTOPLAY false.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isOnThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // depending on isStreaming while playing, PAUSED while paused, and
                            // unchanged otherwise.
                            if (isOnThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                        updateAdapter = true;
                                    } else {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                        updateAdapter = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are checked against the files on
                    // disk.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            if (activity.audioCacheService.hasItem(sourceUri)
                                    && activity.audioCacheService.getItem(sourceUri).cached
                                    && !(cacheEnabled && activity.cacheFileExists(sourceUri))) {
                                activity.audioCacheService.setCached(sourceUri, false);
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updateAdapter);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateAdapter = (Boolean)result;
            // A cancelled task, or a pass that changed nothing, leaves the list as it is.
            if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // Shows an indeterminate progress view on the refresh action, or remembers
    // to do so once the options menu has been created.
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Also clears refreshing, so a spinner that was deferred until the menu existed will not
     * appear later.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String name;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Looks the seek bar up again on every call, then enables it only while the service plays this
     * playlist. With a track loaded, max becomes the duration, progress and both labels follow the
     * service, the progress loop starts if playing, and a listener lets user drags seek the
     * service. Otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        // The lookup is unconditional, so a recreated layout is picked up even if a stale
        // reference is still held.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 is shown as 0 and 0:00. Otherwise TimeFormatter
                    // gives the label, so each label matches the bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the progressUpdater loop, one tick 1000 ms from now, which reposts
                    // itself while the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service. setProgress calls from broadcasts and
                        // from the updater also reach this callback, but with fromUser set to
                        // false. A drag while another playlist is playing moves only the label.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sends an EXPAND request to the playlist manager. A fresh playlist with the saved modes
     * becomes the manager's current playlist, the four track resource array ids and the JSON file
     * name travel as extras, and the manager is asked to save after expanding. The result comes
     * back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and the refresh spinner runs in
     * the meantime.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio144626_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio144626/playlist_607783_417767_144626";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager receives the playlist through its static current playlist, not through the
        // intent, and PlaylistManagerReceiver reads it from the same slot.
        Audio144626_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144626_track_files);
        serviceIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144626_track_titles);
        serviceIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144626_track_descriptions);
        serviceIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144626_track_types);
        serviceIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144626_playlist.json");
        serviceIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Puts this activity's playlist into the manager's static slot and requests a SAVE to
     * Audio144626_playlist.json, the file that loadPlaylist and expandPlaylist also name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.action.SAVE", null, this, Audio144626_PlaylistManager.class);
        serviceIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144626_playlist.json");
        Audio144626_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Requests a LOAD of the saved JSON with maxAge as the MAX_AGE_MILLISECS extra. onCreate
     * passes 0 when track info was showing or being fetched and 86400000 (24 hours) otherwise, and
     * onRestart passes 86400000. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.action.LOAD", null, this, Audio144626_PlaylistManager.class);
        serviceIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144626_playlist.json");
        serviceIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Ends an info fetch. The pending task and item are cleared at once, then on the handler's
     * thread the spinner dialog is removed, the trackInfo fields are filled and DIALOG_TRACK_INFO
     * is shown, with its scroll offset reset to 0. Artist, album and year are set to empty, so
     * their sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String lineEnding = System.getProperty("line.separator");
                    // Without stream data, the title is the item title and the stream section is
                    // empty, which hides it. With data, a non-empty stream title follows after two
                    // line separators, and the stream section lists status, current and unique
                    // listeners, peak, maximum and bitrate on separate lines.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnding + lineEnding + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A serverStatus of 0 is shown as offline, and any other value as online.
                        String status = (info.serverStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + lineEnding + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only tints the current icon with the accent color. SEQUENTIAL and any other mode
     * restore the shuffle drawable and tint it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, repaints the indicator, saves
     * the mode as PLAYLIST_MODE and shows the optional message. Switching to sequential only
     * changes the mode field; no reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is reshuffled only if its order differs from the freshly
                    // shuffled local list. When both sides hold the same instance, it is therefore
                    // shuffled just once.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // This is the same preferences file that getSavedShuffleMode and the repeat methods read
        // and write. commit writes synchronously, so a read right after sees the new value.
        SharedPreferences preferences = Audio144626.this.getSharedPreferences("com.meldetec.teloletbusmajulancar.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the name that setShuffleMode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL when
     * nothing is stored. valueOf throws IllegalArgumentException for a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = Audio144626.this.getSharedPreferences("com.meldetec.teloletbusmajulancar.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * OFF and any unlisted mode show the plain repeat icon in iconColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, and the last filter applied to both is
     * accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service and to the local playlist, repaints the indicator, saves the
     * mode as REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = Audio144626.this.getSharedPreferences("com.meldetec.teloletbusmajulancar.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the name stored under REPEAT_MODE, defaulting to OFF when nothing is stored. valueOf
     * throws IllegalArgumentException for a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = Audio144626.this.getSharedPreferences("com.meldetec.teloletbusmajulancar.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Both buttons share okClickListener, so that listener has to switch on the button id.
     * Dismissing the dialog by cancelling goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means the accent is taken from the toolbar theme's primary text color, and any
     * other value is used as given. iconColor is then the theme's secondary text color derived
     * from the accent, or the accent itself when there is no toolbar_theme. Both colors are
     * applied to every player view found.
     */
    private void applyToolbarColors(int accentColor) {
        // With -1 and no toolbar_theme attribute, accentColor keeps its previous value.
        if (accentColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.accentColor = accentColor;
        }

        iconColor = this.accentColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), this.accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * First step when write-settings access is missing. Callers pass a REQUEST_READ_FOR_* code as
     * requestCode, and it is kept in pendingPermissionCode so onActivityResult can continue with
     * requestStoragePermission after the settings screen returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings
                                // access. Whatever the user does there, the flow continues in
                                // onActivityResult under REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.meldetec.teloletbusmajulancar"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite is available from API 23 (M). Below that level the method reports
     * true without any check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Saves the first fully visible row (0 when there is none), the playlist's player state and
     * its current index in the activity's own preferences. refreshList later scrolls back to
     * listIndex. Nothing is saved before layoutManager exists.
     */
    private void savePlaylistState()
    {
        int trackIndex = 0;

        if (layoutManager != null) {
            trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == RecyclerView.NO_POSITION) {
                trackIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState keeps the latest
     * title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Runs its checks in order: external storage mounted, a playlist, a valid item, not a live
     * stream, and, for ringtones only, telephony. Each failed check shows a long toast. On
     * success, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row saved as listIndex. A pending refresh starts track 0 when the service is stopped, or
     * when it is paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio144626));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The position is saved by savePlaylistState in onPause and before a refresh, and
                // defaults to the first row.
                int restorePosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(restorePosition);
                }
            }

            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Moves the local index, then, if the adapter has an item at that position and the service is
     * known, hands the service this playlist and starts its play action with TRACK_INDEX. An
     * unknown service leaves only the local index changed.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is checked through the adapter, so a position the adapter cannot resolve starts
        // nothing even though the local index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio144626.this, audioService.getClass());
            intent.putExtra("com.meldetec.teloletbusmajulancar.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // startService alone does not connect, so an unbound activity binds here and
            // onServiceConnected refreshes the UI. A bound one refreshes the seek bar now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True when the service's playlist describes the same tracks according to
     * Playlist.isSamePlaylist. It gates every broadcast in AudioServiceReceiver and every seek or
     * button update that depends on this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The menu is built only for valid rows. Each entry's item id is the row position, which
     * onContextItemSelected reads back. The header shows the track title, or a generic title when
     * the row has no item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO_ITEM, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setAsSound.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_RINGTONE_ITEM, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND_ITEM, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM_SOUND_ITEM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE_ITEM, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * After the write-settings screen, if access was granted and a request is pending, the flow
     * continues with the storage permission step; otherwise the pending request is dropped. The
     * grant is read from canWriteSettings rather than from resultCode. Other request codes go only
     * to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code back to a sound type and, if the permission was granted, sets the
     * track at pendingTrackIndex. The pending pair is cleared afterwards whatever the result.
     * Codes other than the three REQUEST_READ_FOR_* values go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_FOR_RINGTONE:
                // An empty grantResults array, which the system delivers when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_READ_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_READ_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the player bar from its stub, wires the buttons to onClick, sets up the list,
     * restores the dialog, status and refresh state, and then obtains the playlist. If the manager
     * is busy, it waits for the manager's broadcasts. If the tracks need expanding, it requests a
     * load. Otherwise it builds the playlist from the resource arrays and shows it. Colors come
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio144626_activity_title);

        // The controls layout is inflated into the stub at runtime, so the buttons looked up below
        // exist only after inflate.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead
            // of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppDefaults.getThemeIndex(this);
        }

        // Becomes true when the info dialog was showing or a fetch was pending before recreation.
        // The load below then uses a maximum age of 0.
        boolean showingOrGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here has to match the key written in onSaveInstanceState exactly,
            // including LastBad7Html and GettingTrackInfo.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingOrGettingTrackInfo = true;
            } else {
                showingOrGettingTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring refreshing brings a spinner requested before recreation back once
            // onCreateOptionsMenu runs.
            this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;
        // While the manager is still loading or expanding, no new request is sent. The result
        // arrives through PlaylistManagerReceiver after onStart registers it.
        if (!Audio144626_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio144626_track_types, R.array.Audio144626_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Uses a maximum age of 0 ms when track info was involved, and 86400000 ms (24
                // hours) otherwise.
                loadPlaylist(showingTrackInfo || showingOrGettingTrackInfo ? 0L : 86400000L);
            } else {
                // When the playlist is not expandable, it is built synchronously from the four
                // resource arrays, with the same path and saved modes that expandPlaylist uses,
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio144626/playlist_607783_417767_144626";
                builder = builder.fromResources(this, R.array.Audio144626_track_files, R.array.Audio144626_track_titles, R.array.Audio144626_track_descriptions, R.array.Audio144626_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Without saved state, the expandable flag and the refresh action are recomputed. With
            // saved state, the restored values stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio144626_track_types, R.array.Audio144626_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio144626_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies
        // a real menu color.
        applyToolbarColors(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The keys written here are the ones onCreate reads back. The info dialog's extra
     * GettingTrackInfo is written only while an item is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's ScrollView only while the dialog is showing.
        // Otherwise no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refreshes the ad. For expandable playlists, a saved status of EXPANDED re-runs the expansion
     * and SAVED reloads the file with the 24-hour limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio144626_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the controls bar color unchanged. The menu color goes to
     * applyToolbarColors, where -1 means the color is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int actionMenuColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(controlsColor);
            }
        }
        applyToolbarColors(actionMenuColor);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Records the list position and player state each time the activity leaves the foreground, so
     * refreshList can restore the scroll position later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Marks that a configuration change is retaining the instance. onPause sets the flag back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, then binds the audio service with a START action and PLAYER_TYPE 0
     * unless it is already bound or requested. It registers the three receivers and refreshes the
     * seek bar. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before the asynchronous bind completes, so a second onStart or
        // playTrack in between does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.meldetec.teloletbusmajulancar.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.broadcast.STATE_CHANGED");
            filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldetec.teloletbusmajulancar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.teloletbusmajulancar.Audio144626.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Does the reverse of onStart. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache pass, unbinds, unregisters the receivers, drops the
     * cached views and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only for expandable playlists, and a save or expansion already in
        // progress is not doubled.
        if (playlistExpandable && !Audio144626_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbinding also happens when only a request was made, because bindService registers the
        // connection before onServiceConnected runs.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on the next start, so references to a replaced layout
        // are not reused.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any info fetch still running and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
        // Disabling default behavior
    }

    // The refresh action shows an indeterminate progress view while the
    // playlist is being expanded, so the menu item is kept for later use.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share action is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when a refresh action is needed, and a spinner requested
        // earlier through refreshing appears now. Otherwise the item is removed and the field set
        // to null, so showRefreshProgress defers its request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes. A saved OFF or unlisted repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // Every mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem item = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The shuffle choices return false so the superclass also sees
     * them, and the repeat choices return false when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Saves the scroll position before expanding, so that refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text plus its shareable uri. Without a service
            // track, it falls back to describeItem on the playlist's current item. For example,
            // now-playing "Song" with a shareable uri gives the listening_to text for "Song", then
            // a space and the uri.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                // When nothing could be described, the text becomes listening_to wrapped around
                // the app name for themeIndex.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppDefaults.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio144626.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row position and the group id is the action, as set in
     * onCreateItemContextMenu. A position of -1 and any unlisted group go to the superclass. All
     * listed groups report the item as handled, even when a check inside them stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        boolean handled = true;

        if (position != -1) {
            switch (item.getGroupId()) {
                // A missing playlist or item shows a toast instead of a share sheet. An empty
                // description falls back to the app name, as in the options menu share.
                case MENU_SHARE_ITEM:
                    if (shareMenuEnabled) {
                        String message = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = Audio144626.this.getString(R.string.listening_to, AppDefaults.getAppName(Audio144626.this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio144626.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio144626.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only records the item and opens the spinner dialog. The fetch itself starts when
                // onPrepareDialog runs for DIALOG_GETTING_INFO.
                case MENU_TRACK_INFO_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                case MENU_PLAY_TRACK_ITEM:
                    playTrack(position);
                    break;
                case MENU_PAUSE_TRACK_ITEM:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing. Other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio144626.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_STOP_ITEM:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio144626.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // The current track seeks to 0 in the service. Any row, current or not, has its
                // stored cache progress reset to 0 while a cache service is connected. The list is
                // redrawn when either of these happened.
                case MENU_RESTART_ITEM:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            isCurrentTrack = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            isCurrentTrack = true;
                        } else {
                            isCurrentTrack = false;
                        }
                        if (isCurrentTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD_ITEM:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Without a connected cache service, the delete request goes as an intent with the
                // uri in FROM_URI, so the action works in both states.
                case MENU_DELETE_CACHE_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DELETE", null, Audio144626.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Live streams and items that cannot be cached are not downloaded. The intent's
                // AUTOPLAY extra matches the third argument of download: false here and true for
                // download-and-play.
                case MENU_DOWNLOAD_ONLY_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DOWNLOAD", null, Audio144626.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DOWNLOAD", null, Audio144626.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_PLAY_ITEM:
                    playTrack(position);
                    break;
                // Ringtone, notification and alarm share one chain: write-settings access first
                // (through the settings screen if it is missing), then the storage permission,
                // then setAsSound. The pending code and row travel between the steps.
                case MENU_RINGTONE_ITEM:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_READ_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_READ_FOR_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND_ITEM:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_READ_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_READ_FOR_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND_ITEM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_READ_FOR_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_READ_FOR_ALARM, position);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Handles the player bar buttons, and ignores a null view.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        Intent intent = null;

        int id = view.getId();

        // Play hands the service this playlist and plays its current index, or index 0 when there
        // is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, Audio144626.this, audioService.getClass());
                intent.putExtra("com.meldetec.teloletbusmajulancar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, Audio144626.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Audio144626.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service while it plays this playlist. Otherwise
            // they only move the local current index and redraw the list, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, Audio144626.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio144626.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, Audio144626.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio144626.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather than
            // the playlist's own field.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
            // for each new mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each dialog is created once and then reused, and onPrepareDialog runs before every show.
     * removeDialog discards the spinner, so it is rebuilt, and preparation runs again, for each
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = LayoutInflater.from(Audio144626.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio144626.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so
                                // onSaveInstanceState no longer records the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels a running fetch and clears its state. With no
                // task running, the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO, fills the kept view from the trackInfo fields and hides each section
     * whose text is empty. For DIALOG_GETTING_INFO, starts the fetch that matches the pending
     * item, or posts TrackInfoErrorRunnable when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                // Track title.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty or null title shows the track_has_no_title text instead.
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView;
                View lineView;

                // Track artist.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections all follow the same
                // pattern: the heading, divider and text are shown together for non-empty text and
                // removed from layout otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Track album.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the description text has been
                        // laid out. The offset comes from trackInfoScrollY, which is 0 for a newly
                        // opened track.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // The item is read from pendingTrackItem, and each branch below stores it back there
            // while its task runs.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream gets an HTML fetch through HtmlFetchTask, unless its uri equals
                // lastBadHtml, in which case the basic info appears at once with empty stream
                // data.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        HtmlFetchTask task = new HtmlFetchTask(new TrackInfoDownloadCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // For other items, assets are read through an AssetFileDescriptor by
                    // AssetInfoTask and any other uri through StreamInfoTask. Both report to a
                    // TrackInfoReadyListener for this item.
                    pendingTrackItem = item;
                    TrackInfoListener streamInfoListener = new TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(streamInfoListener);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "a" and uri "b.mp3" open "a/b.mp3", while an empty
                            // folder opens "b.mp3".
                            String parentFolder = playlist.folder;
                            if (parentFolder != null && !"".equals(parentFolder)) {
                                path = parentFolder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Returns false for a null url or for one equal to lastBadHtml, and true otherwise.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Updates the bar and current time from the service, then reposts itself after 1000 ms only
     * while the service is still playing, so the loop ends after a pause or stop. A null seekBar
     * also ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
