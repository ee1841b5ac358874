package com.meldetec.teloletbusmajulancar;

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

public class Audio144630 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
    private static boolean initialized;
    /**
     * Shared helper queried by isParentReachable with the "material" key; created once in the
     * static initializer.
     */
    private static AndromoActivity.ParentChecker themeHelper;
    /**
     * Theme index, -1 until onCreate resolves it through AppDefaults.getThemeIndex; it is passed
     * to AppDefaults.getAppName when share text falls back to the app name.
     */
    int themeColor;
    /**
     * Background colour last reported by onToolbarSwatchReady and painted onto the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Set when the audio service connects and cleared in onDestroy. Callers null-check it,
     * directly or through isPlayingCurrentPlaylist, because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection. When it is null, cache actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled between items, so cancelling
     * ends the pass early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Pending set-as request: 1 ringtone, 2 notification, 3 alarm, -1 none. Together with
     * pendingItemId it survives the consent dialogs and the system settings screen. It is reset to
     * -1 once the request is carried out, denied or abandoned.
     */
    private int permissionRequestCode;
    /**
     * Playlist index of the track that the pending request applies to, -1 when none.
     */
    private int pendingItemId;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast;
    /**
     * True when the track resources describe a playlist the manager can expand. It decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts the track at index 0
     * and clears the flag.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;
    /**
     * serviceBound is set by onServiceConnected. serviceBinding marks that bindService was called,
     * so onStop unbinds in either state and onStart never binds twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Flags that decide which context-menu entries appear and whether their handlers act; the
     * constructor sets each of them to true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;
    /**
     * Visibility to apply on the blinker's next tick; flipped after each tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the asset error path use it to run dialog work there.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, read at the end of onCreate; -1 until then.
     */
    private int displayRotation;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null until onCreateOptionsMenu finds it, and stays null when the
     * refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed. onCreateOptionsMenu replays
     * it, and it is saved in instance state.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog 2 is meant to be visible; saved so a recreated activity
     * shows it again.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. Once onServiceConnected finds the service holding the same
     * playlist, this field points at the service's own instance, so cursor changes reach both.
     */
    private Playlist playlist;
    /**
     * Tint for enabled controls and for inactive indicators; applyToolbarColors replaces the
     * constructor placeholders.
     */
    private int activeColor;
    private int inactiveColor;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared against
     * no_track to decide whether a stopped state blanks the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content view inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content for the track-info dialog. showTrackInfo writes it, onSaveInstanceState and onCreate
     * carry it across recreation, and onPrepareDialog reads it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is loading. It is saved under GettingTrackInfo so a recreated
     * activity resumes the lookup.
     */
    AudioItem pendingTrack;
    /**
     * Running track-info lookup, cancelled from dialog 3's cancel listener and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinker;
    private CacheSyncListener cacheListener;
    /**
     * URL that isNewHtml treats as already tried. It is volatile, so a write from another thread
     * is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Self-rescheduling seek-bar poller started by updateSeekBar.
     */
    private Runnable progressUpdater;

    static {
        Audio144630.initialized = true;
        Audio144630.themeHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets sentinel values: -1 means unset for theme colour, permission request, pending index and
     * display rotation. The service connections and runnables are built here so they exist before
     * onStart binds.
     */
    public Audio144630() {
        this.themeColor = -1;
        this.permissionRequestCode = -1;
        this.pendingItemId = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Placeholder colours used until applyToolbarColors derives real ones from the toolbar
        // theme or swatch.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareOptionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        // Connection for AudioService. On connect it reconciles the playlists, refreshes the seek
        // bar and redraws the indicators; on disconnect it only clears serviceBound.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder iBinder) {
                // The service instance is taken from the binder's serviceRef, so later calls go
                // straight to the service object.
                Audio144630.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
                Audio144630.this.serviceBound = true;
                Audio144630.this.updateSeekBar();
                // If the service is already paused when the connection arrives, the blinker is
                // stopped now, matching what the Paused broadcast case does.
                if (Audio144630.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio144630.this.blinker != null) {
                        Audio144630.this.blinker.stop();
                    }
                }
                if (Audio144630.this.playlist != null && Audio144630.this.audioService != null) {
                    final Playlist playlist = Audio144630.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        // When the service already holds the same playlist, the activity adopts
                        // the service's instance, so its current index and player state come from
                        // the service. resumePosition and autoStart are reset for the handover.
                        if (Audio144630.this.playlist.isSamePlaylist(playlist)) {
                            Audio144630.this.playlist = playlist;
                            Audio144630.this.audioService.resumePosition = 0;
                            Audio144630.this.audioService.setAutoStart(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio144630.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        // The service has no playlist or an empty one, so it is given the
                        // activity's.
                        Audio144630.this.audioService.setPlaylist(Audio144630.this.playlist);
                        Audio144630.this.audioService.resumePosition = 0;
                        Audio144630.this.audioService.setAutoStart(false);
                    }
                    // A refresh requested before the service arrived starts the first track now
                    // and is then cleared.
                    if (Audio144630.this.pendingPlaylistRefresh) {
                        Audio144630.this.playTrackAt(0);
                        Audio144630.this.pendingPlaylistRefresh = false;
                    }
                }
                // Indicator icons are redrawn from the persisted shuffle and repeat modes.
                Audio144630.this.updateShuffleIndicator(Audio144630.this.getShuffleMode());
                Audio144630.this.updateRepeatIndicator(Audio144630.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio144630.this.serviceBound = false;
            }
        };
        // Connection for AudioCacheService. On connect it asks the service to load the cache
        // records file kept for this activity.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio144630.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio144630.this.cacheServiceBound = true;
                Audio144630.this.audioCacheService.queueLoad("Audio144630_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio144630.this.cacheServiceBound = false;
                // The cache listener is dropped along with the connection.
                Audio144630.this.cacheListener = null;
            }
        };
        // Toggles the current time view on and off while playback is paused
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Each run applies blinkVisible and then flips it, so runs alternate. The first
                // run, with the flag false, hides the view; the second shows it.
                if (Audio144630.this.currentTimeView != null) {
                    if (Audio144630.this.blinkVisible) {
                        Audio144630.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio144630.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio144630.this.blinkVisible = !Audio144630.this.blinkVisible;
                }
            }
        });
        // Polls the service position once per second while it plays. The runnable reschedules
        // itself only when isPlaying is true, so it ends on its own after pause or stop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio144630.this.audioService != null && Audio144630.this.seekBar != null) {
                    final int position = Audio144630.this.audioService.getPosition();
                    // -1 means the service has no position. SeekBar clamps setProgress(-1) to its
                    // minimum, and the label shows 0:00.
                    if (position != -1) {
                        Audio144630.this.seekBar.setProgress(position);
                        Audio144630.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio144630.this.seekBar.setProgress(position);
                        Audio144630.this.setCurrentTimeText("0:00");
                    }
                    if (Audio144630.this.audioService.isPlaying()) {
                        Audio144630.this.seekBar.postDelayed(Audio144630.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share text. The title is followed by whichever of artist, album and year are
     * present, in parentheses. For example, title "Song" with artist "A" and album "B" gives "Song
     * (A, B)". With no title the URL stands in, and with neither the text is empty. A non-empty
     * result is wrapped in the "listening to" string.
     */
    private String formatTrackTitle(final AudioItem audioItem) {
        String status;
        if (audioItem != null) {
            status = audioItem.title;
            if (status != null && status.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Details are joined with commas in artist, album, year order, skipping absent
                // ones: artist "A" and year "1999" with no album give "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = status + " (";
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    status = withDetails + ")";
                }
                // A shareable URI is appended after a space: "Song (A, B)" with URI "u" becomes
                // "Song (A, B) u". A title without details gets the URI the same way.
                if (audioItem.hasShareableUri()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += audioItem.uri;
                }
            }
            else {
                // For an untitled item the URI alone is the text, without the shareable check used
                // above.
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    status = audioItem.uri;
                }
                else {
                    status = "";
                }
            }
        }
        else {
            status = "";
        }
        // An empty result is returned as it is, so callers can substitute the app name.
        return status.length() > 0 ? this.getString(R.string.listening_to, new Object[] { status }) : status;
    }
    
    /**
     * Second step of the set-as chain: stores the request, then checks WRITE_EXTERNAL_STORAGE. If
     * it is granted, setTrackAs runs at once with request code 1, 2 or 3 mapped to type 1, 2 or 4.
     * Otherwise the system prompt is shown, preceded by an explanation dialog when Android asks
     * for a rationale, and the outcome arrives in onRequestPermissionsResult.
     */
    private void requestStorageForTrack(final int permissionRequestCode, final int pendingItemId) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemId = pendingItemId;
        final int checkSelfPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The negative button, or any other button value, abandons the request by
                        // resetting both pending fields.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio144630.this.permissionRequestCode = -1;
                                Audio144630.this.pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The fields still hold the values stored on entry, so the system
                                // prompt uses the same request code that
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio144630.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio144630.this.permissionRequestCode);
                                break;
                            default:
                                Audio144630.this.permissionRequestCode = -1;
                                Audio144630.this.pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio144630.this.permissionRequestCode = -1;
                        Audio144630.this.pendingItemId = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
            }
        }
        else {
            // Code 3 maps to type 4: an alarm request for track 5 becomes setTrackAs(5, 4). Other
            // codes do nothing here, and the pending state is cleared either way.
            switch (permissionRequestCode) {
                case 1: {
                    this.setTrackAs(pendingItemId, 1);
                    break;
                }
                case 2: {
                    this.setTrackAs(pendingItemId, 2);
                    break;
                }
                case 3: {
                    this.setTrackAs(pendingItemId, 4);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.pendingItemId = -1;
        }
    }
    
    /**
     * maxAgeMillis is the maximum age handed to the playlist manager. The result comes back
     * through PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The file name must match the one used by savePlaylist and expandPlaylist, so all three
        // operate on the same stored playlist.
        final Intent intent = new Intent("com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.action.LOAD", null, this, Audio144630_PlaylistManager.class);
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144630_playlist.json");
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Completion point for track-info lookups. It clears the running task and pending track, then,
     * through the handler, dismisses progress dialog 3, fills the track-info fields and shows
     * dialog 2. A null or empty StreamInfo gives just the title; otherwise the stream title and
     * listener statistics are added.
     */
    void showTrackInfo(final AudioItem pendingTrack, final StreamInfo trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            // Dialog and field updates run through the handler rather than on the caller's thread.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio144630.this.removeDialog(3);
                    // StreamInfo.empty() is compared by identity, so only that returned instance
                    // counts as empty.
                    if (trackMetadata == null || trackMetadata == StreamInfo.empty()) {
                        Audio144630.this.trackInfoTitle = pendingTrack.title;
                        Audio144630.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A stream title is appended after a blank line: "Station" with stream
                        // title "Song" becomes "Station", two line separators, then "Song".
                        if (trackMetadata.getStreamTitle().length() > 0) {
                            Audio144630.this.trackInfoTitle = pendingTrack.title + lineSeparator + lineSeparator + trackMetadata.getStreamTitle();
                        }
                        else {
                            Audio144630.this.trackInfoTitle = pendingTrack.title;
                        }
                        int statusResId;
                        // A non-zero serverStatus is shown as online, zero as offline; listener
                        // counts and bitrate follow on separate lines.
                        if (trackMetadata.serverStatus != 0) {
                            statusResId = R.string.metadata_status_online;
                        }
                        else {
                            statusResId = R.string.metadata_status_offline;
                        }
                        Audio144630.this.trackInfoShoutcast = new StringBuilder().append(Audio144630.this.getString(statusResId)).append(lineSeparator).append(Audio144630.this.getString(R.string.metadata_current_listeners, new Object[] { trackMetadata.currentListeners, trackMetadata.uniqueListeners })).append(lineSeparator).append(Audio144630.this.getString(R.string.metadata_peak_listeners, new Object[] { trackMetadata.peakListeners })).append(lineSeparator).append(Audio144630.this.getString(R.string.metadata_max_listeners, new Object[] { trackMetadata.maxListeners })).append(lineSeparator).append(Audio144630.this.getString(R.string.metadata_bitrate, new Object[] { trackMetadata.bitrate })).toString();
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides those sections.
                    Audio144630.this.trackInfoArtist = "";
                    Audio144630.this.trackInfoAlbum = "";
                    Audio144630.this.trackInfoYear = "";
                    Audio144630.this.trackInfoDescription = pendingTrack.description;
                    // A newly fetched dialog starts scrolled to the top; stored offsets apply only
                    // after recreation.
                    Audio144630.this.trackInfoScrollY = 0;
                    Audio144630.this.showingTrackInfo = true;
                    Audio144630.this.showDialog(2);
                    Audio144630.this.isNewHtml(pendingTrack.uri);
                }
            });
        }
    }
    
    /**
     * SHUFFLE keeps whatever drawable is set and tints it with activeColor. SEQUENTIAL and any
     * other value reset the shuffle icon and tint it with inactiveColor. Nothing happens when the
     * layout has no shuffle button.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to both the activity's playlist and the service's, updates the icon,
     * persists the enum name for getShuffleMode, and shows the message when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's copy is reshuffled only when the activity has no playlist or
            // hasSameOrder reports that the two orders differ.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The file name and PLAYLIST_MODE key must match getShuffleMode. commit writes
        // synchronously, so a read right afterwards sees the new value.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.meldetec.teloletbusmajulancar.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Pushes the mode to the service and to the activity's playlist, then persists it under
     * REPEAT_MODE for getRepeatMode. onClick cycles through the modes and the options menu sets
     * them directly.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.meldetec.teloletbusmajulancar.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * When both views exist, exactly one of play and pause is visible. Pause shows only when
     * playing is true and the service is on this playlist, so playback of another playlist still
     * shows play here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True only with a bound cache service and a non-empty URL whose cache path exists on disk.
     * CacheSyncTask uses it to find records whose file is gone.
     */
    private boolean isCacheFilePresent(final String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getPath(url)).exists();
    }
    
    /**
     * False for a null URL or for the URL stored in lastBadHtml. onPrepareDialog then skips the
     * HTML fetch and shows the info at once.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    /**
     * First step of the set-as chain when the app cannot yet write system settings: it stores the
     * pending request and asks for consent. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues from there; any other outcome
     * clears the pending request.
     */
    private void requestWriteSettingsForTrack(final int permissionRequestCode, final int pendingItemId) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemId = pendingItemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio144630.this.permissionRequestCode = -1;
                        Audio144630.this.pendingItemId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.meldetec.teloletbusmajulancar"));
                        Audio144630.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        Audio144630.this.permissionRequestCode = -1;
                        Audio144630.this.pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio144630.this.permissionRequestCode = -1;
                Audio144630.this.pendingItemId = -1;
            }
        });
    }
    
    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service
     * holds a playlist that differs from the activity's and is not the same playlist as
     * newPlaylist, the method returns and the service keeps its own.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or no longer points at the playing item, the
                    // item is searched in newPlaylist, first by item and then by URI. A playing
                    // item found at index 7 becomes newPlaylist's current index 7.
                    int indexOf = servicePlaylist.getCurrentIndex();
                    if (indexOf == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(indexOf), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            indexOf = newPlaylist.indexOf(currentItem);
                            if (indexOf == -1) {
                                indexOf = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            indexOf = -1;
                        }
                    }
                    // An index that is not valid in newPlaylist, including -1 from a failed
                    // search, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(indexOf)) {
                        newPlaylist.setCurrentIndex(indexOf);
                    }
                }
                // Player state is copied so the list shows the service's state even when no index
                // is carried over.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all, which skips the reconciliation
            // above.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }
    
    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queuing behind it;
     * null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * A color of -1 derives activeColor from the toolbar theme's primary text colour, and keeps
     * the placeholder when the theme attribute is absent; any other value is used as it is.
     * inactiveColor comes from the theme's secondary text colour relative to activeColor, or
     * equals activeColor without the attribute. The controls are then tinted, with shuffle and
     * repeat in inactiveColor.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int themeRes2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes2 != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes2), this.activeColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }
    
    /**
     * index is a playlist index and ringtoneType is 1, 2 or 4. External storage must be mounted,
     * live streams are refused, and a ringtone (type 1) is refused on a device without a phone
     * radio.
     */
    private void setTrackAs(final int index, final int ringtoneType) {
        // Environment reports "mounted" when external storage is available for reading and
        // writing.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                }
                else if (!this.hasCellularPhone() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // SetRingtoneService does the work; it receives the item, the playlist folder
                    // and the type, and its RINGTONE_SET and ERROR broadcasts reach
                    // SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks the view up on first use and keeps it; when the layout has no such view this does
     * nothing.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Starts playback of the track at currentIndex: moves the playlist cursor, installs the
     * playlist in the service and sends the play action with TRACK_INDEX. The cursor moves even
     * when the adapter or service is absent, in which case nothing plays. recyclerView must
     * already be set by onCreate.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(currentIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.meldetec.teloletbusmajulancar.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing trackTitleView makes updateSeekBar refresh the title from the service.
            this.trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected calls updateSeekBar once it arrives.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    /**
     * Same lazy lookup as setTotalTimeText; currentTimeView is also the view the blinker toggles.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Types 1, 2 and 4 name ringtone, notification and alarm. Any other value throws, so callers
     * must pass the mapped type 4, never the request code 3.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }
    
    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save the result.
     * The builder's template, carrying the persisted modes, is handed over through the manager's
     * static setPlaylist before the service starts. The spinner stays on until a PLAYLIST_EXPANDED
     * or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio144630_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio144630/playlist_607783_417767_144630";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio144630_PlaylistManager.setPlaylist(playlistBuilder.build());
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144630_track_files);
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144630_track_titles);
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144630_track_descriptions);
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144630_track_types);
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144630_playlist.json");
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }
    
    /**
     * Records the text in statusText even when no title view exists, so it can be saved and
     * restored.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    
    /**
     * Creates the adapter on the first call and swaps its playlist on later ones, then scrolls to
     * the position saveListPosition stored.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio144630));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist, so a session in progress keeps playing. The flag clears even
            // when no track starts.
            if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.pendingPlaylistRefresh = false;
            }
        }
    }
    
    /**
     * The persisted mode comes first, with OFF when nothing is stored. Enum valueOf throws
     * IllegalArgumentException for text that names no constant and never returns null, so the
     * fallbacks below apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.meldetec.teloletbusmajulancar.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Mirrors getRepeatMode, using the PLAYLIST_MODE key and the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.meldetec.teloletbusmajulancar.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores, in the activity's own preferences, the first fully visible row for
     * refreshPlaylistView, or 0 when no row is fully visible, plus the playlist's player state and
     * current index. Nothing is saved before the layout manager exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True when a service is bound and holds the same playlist as the activity. It gates seeking,
     * prev/next delegation, service broadcast handling and the pause button.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Before API 23 (M), writing system settings needs no runtime consent, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A null TelephonyManager is treated as a
     * device with a phone.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            hasPhone = false;
        }
        return hasPhone;
    }
    
    /**
     * Replaces the refresh item with an indeterminate progress view. Before the menu exists the
     * request is kept in progressActive, which onCreateOptionsMenu replays.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressActive = false;
        }
        else {
            this.progressActive = true;
        }
    }
    
    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressActive = false;
    }
    
    /**
     * Reads the seek bar from the layout on each call, since onStop clears the stored reference.
     * The bar is disabled while no service is bound or the service plays another playlist;
     * otherwise it takes the service's duration as its maximum and its position as progress.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            // With a track loaded, -1 from getPosition or getDuration shows 0:00. Position 65000
            // with duration 180000 sets progress 65000 of a 180000 maximum, and TimeFormatter
            // builds both labels.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                final int duration = this.audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    this.setTotalTimeText("0:00");
                }
                // The poller starts only while the service is playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // A new listener is set on every call and replaces the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int seekPosition, final boolean fromUser) {
                    // fromUser is true only for user drags. The activity's own setProgress calls never
                    // seek, and drags seek the service only when it is on this playlist.
                    if (fromUser && Audio144630.this.audioService != null) {
                        if (Audio144630.this.isPlayingCurrentPlaylist()) {
                            Audio144630.this.audioService.seekTo(seekPosition);
                        }
                        Audio144630.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                
                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }
                
                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    
    /**
     * Hands the current playlist to the manager through its static setPlaylist, then starts the
     * SAVE action, which writes the same file loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.action.SAVE", null, this, Audio144630_PlaylistManager.class);
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144630_playlist.json");
        Audio144630_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Row taps from PlaylistAdapter start playback of that row; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position >= 0) {
            this.playTrackAt(position);
        }
    }
    
    /**
     * Builds the long-press menu for row n. Each entry's group id selects the action and its item
     * id carries the row index, which onContextItemSelected reads back: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. An invalid row gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone radio, the same radio check
            // setTrackAs makes for type 1.
            if (this.ringtoneMenuEnabled && this.hasCellularPhone()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio144630.themeHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsForTrack. If
     * access is now granted and a request is pending, the chain moves on to the storage check;
     * without access the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingItemId != -1) {
                    this.requestStorageForTrack(this.permissionRequestCode, this.pendingItemId);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Routes transport and indicator taps by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play pushes the activity's playlist into the service and plays its current
                // index, or 0 without a playlist, so tapping play switches the service to this
                // playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.meldetec.teloletbusmajulancar.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, it moves itself. Otherwise only the
                // activity's cursor moves and the list redraws, and no playback starts.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode rather than the playlist field.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Dispatches context-menu entries by group id, using the item id as the playlist index. Item
     * id -1 and unknown groups go to the superclass; the groups handled here return true even when
     * nothing was done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            handled = super.onContextItemSelected(menuItem);
        }
        else {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Set-as requests go through write-settings consent first when it is lacking.
                    // Request codes 1, 2 and 3 become types 1, 2 and 4 when setTrackAs finally
                    // runs.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageForTrack(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsForTrack(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageForTrack(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsForTrack(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageForTrack(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsForTrack(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Share text comes from formatTrackTitle, and an empty result falls back to
                    // the listening_to text with the app name.
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String formatTrackTitle = this.formatTrackTitle(item);
                                if (formatTrackTitle.length() == 0) {
                                    formatTrackTitle = this.getString(R.string.listening_to, new Object[] { AppDefaults.getAppName(this, this.themeColor) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", formatTrackTitle);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(itemId);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // The track is stored before showDialog(3) because that dialog's
                            // onPrepareDialog reads pendingTrack to start the lookup.
                            this.pendingTrack = item2;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        final AudioItem item3 = this.playlist.getItem(itemId);
                        // Downloads only cacheable, non-live items. A bound cache service is
                        // called directly; otherwise an intent starts the service with the same
                        // URI and autoplay flag. Group 11 passes autoplay true and group 12 passes
                        // false.
                        if (item3 != null && item3.isCacheable() && !item3.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item3.uri, false, true);
                            }
                            else {
                                final Intent intent2 = new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", item3.uri);
                                intent2.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", true);
                                this.startService(intent2);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        final AudioItem item4 = this.playlist.getItem(itemId);
                        if (item4 != null && item4.isCacheable() && !item4.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item4.uri, false, false);
                            }
                            else {
                                final Intent intent3 = new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", item4.uri);
                                intent3.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", false);
                                this.startService(intent3);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; without one the request
                    // is dropped.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item5 = this.playlist.getItem(itemId);
                        if (item5 != null) {
                            this.audioCacheService.cancelDownload(item5.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrackAt(itemId);
                    break;
                case 15:
                    this.playTrackAt(itemId);
                    break;
                case 16:
                    // Pause and stop act only when the service is on this playlist and the row is
                    // its current track, so they cannot affect a different track.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart: for the service's current track, seek to 0 and zero its cache
                    // progress; for other rows only the cache progress is zeroed, which needs a
                    // bound cache service. The list redraws only when something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        final AudioItem item6 = this.playlist.getItem(itemId);
                        if (item6 != null) {
                            // Cache deletion calls the bound service when present, and otherwise
                            // starts it with a DELETE intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(item6.uri);
                            }
                            else {
                                final Intent intent4 = new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", item6.uri);
                                this.startService(intent4);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        return handled;
    }
    
    /**
     * Order matters here. The music-controls stub must be inflated before the control views are
     * looked up, and recyclerView and layoutManager must exist before refreshPlaylistView runs in
     * the non-expandable branch.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio144630_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppDefaults.getThemeIndex(this);
        }
        boolean restoringTrackInfo = false;
        // Saved state restores the track-info dialog content and any pending lookup, the status
        // text, and the refresh-menu flags.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // Bundle keys must match onSaveInstanceState exactly, including LastBad7Html.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }
            else {
                restoringTrackInfo = this.showingTrackInfo;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingPlaylistRefresh = false;
        // With the manager idle, an expandable track list is loaded from the saved playlist file,
        // while a plain one is built from resources here and shown at once.
        if (!Audio144630_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio144630_track_types, R.array.Audio144630_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // The maximum age passed is 86400000 ms, which is 24 hours; it is 0 while a
                // track-info dialog is showing or being restored.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio144630/playlist_607783_417767_144630";
                final Playlist.PlaylistBuilder withTracks = playlistBuilder.fromResources(this, R.array.Audio144630_track_files, R.array.Audio144630_track_titles, R.array.Audio144630_track_descriptions, R.array.Audio144630_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // The manager is busy, so its broadcast will deliver the playlist. Expandability is
            // recomputed only on a fresh start, since saved state already carried it.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio144630_track_types, R.array.Audio144630_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio144630_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors derive colours from the toolbar theme; onToolbarSwatchReady
        // may apply other colours later.
        this.applyToolbarColors(-1);
    }
    
    /**
     * Dialog 2 shows track info in a view inflated here and filled in onPrepareDialog, and closing
     * it by OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel aborts the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio144630.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio144630.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // removeDialog discards this instance so the next showDialog(3) builds a
                        // fresh one.
                        if (Audio144630.this.trackInfoTask != null) {
                            Audio144630.this.trackInfoTask.cancel(true);
                            Audio144630.this.trackInfoTask = null;
                            Audio144630.this.pendingTrack = null;
                            Audio144630.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Inflates the options menu. The share item is kept only when enabled and the refresh item
     * only when needRefreshAction is set; a spinner requested before the menu existed is applied
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.showRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Cancels any track-info lookup and drops the service reference; onStop has already unbound
     * it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the current item's shareable URI. Without a service track it
                // formats the activity's current item. Now playing "X" with URI "u" gives
                // listening_to("X") followed by " u", and an empty result becomes listening_to
                // with the app name.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatTrackTitle(this.playlist.getCurrentItem());
                }
                String shareText;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppDefaults.getAppName(this, this.themeColor) });
                }
                else {
                    shareText = text;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                b = true;
                break;
            }
            // Shuffle items return false, so the superclass still sees them after the mode is set.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            // Repeat items need a playlist; without one they return false and reach the superclass
            // with no change.
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    b = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                b = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    b = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    b = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                b = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            default:
                b = false;
                break;
        }
        return b || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Saves the list position so refreshPlaylistView can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }
    
    /**
     * Runs before each showing of a managed dialog. For 2 it copies the track-info fields into the
     * view; for 3 it starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Each section's heading, divider and text are shown together when its field is
                // non-empty and hidden together otherwise.
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll offset is applied in a posted runnable because the ScrollView
                        // has not yet laid out the new text when this runs.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio144630.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null) {
                // A live stream fetches the page at the item's URI, unless that URL is
                // lastBadHtml, in which case the dialog shows at once with empty stream info.
                if (pendingTrack.type.isLiveStream()) {
                    if (this.isNewHtml(pendingTrack.uri)) {
                        this.pendingTrack = pendingTrack;
                        final HtmlFetchTask httpTask = new HtmlFetchTask(new Audio144630_TrackInfoDownloadCallback(this, pendingTrack));
                        this.trackInfoTask = httpTask;
                        httpTask.execute(new String[] { pendingTrack.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrack, StreamInfo.empty());
                    }
                }
                else {
                    this.pendingTrack = pendingTrack;
                    final TrackInfoListener trackLoadListener = new Audio144630_TrackInfoReadyListener(this, pendingTrack);
                    // Asset tracks are opened from the app's assets under the playlist folder:
                    // folder "music" with URI "a.mp3" opens "music/a.mp3", and a null or empty
                    // folder uses the URI alone.
                    if (pendingTrack.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackLoadListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String url = pendingTrack.uri;
                            final String folder = this.playlist.folder;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio144630_TrackInfoFallback(this, pendingTrack));
                            }
                        }
                    }
                    else {
                        // Other tracks are read by StreamInfoTask from their URI.
                        final StreamInfoTask fetchTask = new StreamInfoTask(trackLoadListener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { pendingTrack.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Audio144630_TrackInfoErrorRunnable(this));
            }
        }
    }
    
    /**
     * Checks the submenu entry matching each persisted mode, so the menu reflects changes made
     * with the on-screen buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            final SubMenu subMenu2 = item2.getSubMenu();
            if (subMenu2 != null) {
                int n = 0;
                switch (this.getRepeatMode()) {
                    case OFF:
                        n = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        n = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        n = R.id.repeat_mode_all;
                        break;
                    default:
                        n = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem item3 = subMenu2.findItem(n);
                if (item3 != null) {
                    item3.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Continues the set-as chain after the storage prompt: a grant for code 1, 2 or 3 runs
     * setTrackAs with type 1, 2 or 4. Pending state is cleared afterwards, whether or not the
     * grant succeeded.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingItemId = -1;
    }
    
    /**
     * For an expandable list, the manager's stored status decides how to refresh on return.
     * EXPANDED expands again from resources, and SAVED reloads the file with the same maximum age
     * onCreate uses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio144630_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Marks a configuration-change restart; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The scroll offset is read from the live view and written only while dialog 2 is showing; the
     * other track-info fields are always written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the audio service unless it is bound or a bind is in progress, and registers each
     * receiver only when its field is null, so a repeated onStart cannot register twice. It ends
     * by refreshing the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.meldetec.teloletbusmajulancar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.meldetec.teloletbusmajulancar.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.meldetec.teloletbusmajulancar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.meldetec.teloletbusmajulancar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.meldetec.teloletbusmajulancar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.meldetec.teloletbusmajulancar.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.meldetec.teloletbusmajulancar.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updateSeekBar();
    }
    
    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the receivers, and clears the stored
     * views that updateSeekBar and setTrackTitle look up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio144630_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBinding counts too: once bindService has been called, unbindService must pair
        // with it even if no connection arrived.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }
    
    /**
     * A backgroundColor of -1 leaves the controls bar colour alone. foregroundColor goes to
     * applyToolbarColors, where -1 again means theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(foregroundColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this
     * activity's playlist; otherwise each broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio144630.this.isPlayingCurrentPlaylist()) {
                if ("com.meldetec.teloletbusmajulancar.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.STATE");
                    intent.getIntExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; valueOf throws for null
                    // or unknown text.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio144630.this.audioService != null) {
                            Audio144630.this.setTrackTitle(Audio144630.this.audioService.getNowPlayingText());
                        }
                        Audio144630.this.updatePlayPauseButtons(true);
                        if (Audio144630.this.blinker != null && Audio144630.this.currentTimeView != null) {
                            Audio144630.this.blinker.start();
                            Audio144630.this.currentTimeView.setVisibility(0);
                        }
                        if (Audio144630.this.seekBar != null) {
                            Audio144630.this.seekBar.setProgress(0);
                        }
                        Audio144630.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and clock, and blanks the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (Audio144630.this.seekBar == null) {
                            Audio144630.this.seekBar = (SeekBar)Audio144630.this.findViewById(R.id.seekbar);
                        }
                        if (Audio144630.this.seekBar != null) {
                            Audio144630.this.seekBar.setProgress(0);
                        }
                        Audio144630.this.setCurrentTimeText("0:00");
                        Audio144630.this.updatePlayPauseButtons(false);
                        if (Audio144630.this.blinker != null && Audio144630.this.currentTimeView != null) {
                            Audio144630.this.blinker.start();
                            Audio144630.this.currentTimeView.setVisibility(0);
                        }
                        if (Audio144630.this.statusText != null && !Audio144630.this.statusText.equals(Audio144630.this.getString(R.string.no_track))) {
                            Audio144630.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio144630.this.updateSeekBar();
                        Audio144630.this.updatePlayPauseButtons(true);
                        if (Audio144630.this.blinker != null && Audio144630.this.currentTimeView != null) {
                            Audio144630.this.blinker.start();
                            Audio144630.this.currentTimeView.setVisibility(0);
                        }
                        break;
                    case Paused:
                        Audio144630.this.updatePlayPauseButtons(false);
                        if (Audio144630.this.blinker != null) {
                            Audio144630.this.blinker.stop();
                        }
                        break;
                    default:
                        break;
                    }
                    // The list redraws after each state change so the row indicators match.
                    final RecyclerView.Adapter adapter = Audio144630.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.meldetec.teloletbusmajulancar.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio144630.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.meldetec.teloletbusmajulancar.extra.SEEK_POSITION", 0);
                        Audio144630.this.seekBar.setProgress(position);
                        Audio144630.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.meldetec.teloletbusmajulancar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string. While the service is stopped and a
                    // real title is showing, the title is blanked instead.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audio144630.this.getString(R.string.no_track);
                    }
                    else if (Audio144630.this.audioService != null && Audio144630.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio144630.this.statusText != null && !Audio144630.this.statusText.equals(Audio144630.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    Audio144630.this.setTrackTitle(nowPlaying);
                }
                else if (!"com.meldetec.teloletbusmajulancar.broadcast.TRACK_CHANGED".equals(action) && "com.meldetec.teloletbusmajulancar.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio144630.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Background pass that brings the cache records into line with the playlist and the service's
     * playback. It returns TRUE when any record changed, and onPostExecute then redraws the list.
     * It reaches everything through its activity field and stops between items once cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio144630 activity;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean b;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                // With the service bound, each item's record is checked. Cached records lose the
                // flag when caching is off or the file is gone, queued items start downloading
                // when auto-download is on, and PLAYING or STREAMING records that are not the
                // service's current item become STOPPED.
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem item;
                    if (isCurrentPlaylist) {
                        item = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        item = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    b = false;
                    for (int n = 0; n < size && !this.isCancelled(); n++) {
                        final AudioItem item2 = this.activity.playlist.getItem(n);
                        if (item2 != null) {
                            final String url = item2.uri;
                            final boolean isCurrentItem = item2.isSameTrack(item);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem item3 = this.activity.audioCacheService.getItem(url);
                                if (item3.cached && !(cacheEnabled && this.activity.isCacheFilePresent(url))) {
                                    this.activity.audioCacheService.setCached(url, false);
                                    b = true;
                                }
                                final CacheItem.CacheState state = item3.state;
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item2.isCacheable() && !item2.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item2.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service state; a stopped service leaves its record unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        b = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        b = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    b = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the cached flags are corrected.
                    final int size2 = this.activity.playlist.size();
                    b = false;
                    for (int n = 0; n < size2 && !this.isCancelled(); n++) {
                        final AudioItem item4 = this.activity.playlist.getItem(n);
                        if (item4 != null) {
                            final String url2 = item4.uri;
                            if (this.activity.audioCacheService.hasItem(url2) && this.activity.audioCacheService.getItem(url2).cached && !(cacheEnabled && this.activity.isCacheFilePresent(url2))) {
                                this.activity.audioCacheService.setCached(url2, false);
                                b = true;
                            }
                        }
                    }
                }
            }
            else {
                b = false;
            }
            return new Boolean(b);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Cancelled runs, and passes that changed nothing, skip the redraw.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Handles manager results. LOADED and EXPANDED both adopt the manager's playlist, reapply the
     * persisted modes, reconcile the service through syncServicePlaylist and refresh the list.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service is updated only if it
                // is bound and either has no playlist or holds the same playlist as the activity's
                // previous one.
                boolean updateService = true;
                if (Audio144630.this.audioService == null || (Audio144630.this.audioService.getPlaylist() != null && !Audio144630.this.audioService.getPlaylist().isSamePlaylist(Audio144630.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio144630.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio144630.this.getShuffleMode();
                final Playlist playlist = Audio144630_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio144630.this.playlist = playlist;
                    Audio144630.this.playlist.repeatMode = repeatMode;
                    Audio144630.this.playlist.shuffleMode = shuffleMode;
                    Audio144630.this.syncServicePlaylist(Audio144630.this.playlist);
                    Audio144630.this.refreshPlaylistView();
                    Audio144630.this.updateShuffleIndicator(Audio144630.this.getShuffleMode());
                    Audio144630.this.updateRepeatIndicator(Audio144630.this.getRepeatMode());
                    // A loaded playlist is saved back at once; the expanded branch has no such
                    // call because expansion was started with SAVE_AFTER_EXPANDING.
                    Audio144630.this.savePlaylist();
                    if (updateService) {
                        Audio144630.this.audioService.setPlaylist(Audio144630.this.playlist);
                        Audio144630.this.audioService.resumePosition = 0;
                    }
                    Audio144630.this.updateSeekBar();
                    // A paused session on this playlist stops the blinker, as onServiceConnected
                    // does.
                    if (Audio144630.this.audioService != null && Audio144630.this.isPlayingCurrentPlaylist() && Audio144630.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio144630.this.blinker != null) {
                            Audio144630.this.blinker.stop();
                        }
                    }
                }
            }
            else if ("com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is built from resources; a
                // PLAYLIST_EXPANDED broadcast follows.
                Audio144630.this.expandPlaylist();
            }
            else if ("com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio144630.this.audioService == null || (Audio144630.this.audioService.getPlaylist() != null && !Audio144630.this.audioService.getPlaylist().isSamePlaylist(Audio144630.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio144630.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio144630.this.getShuffleMode();
                final Playlist expanded = Audio144630_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    Audio144630.this.playlist = expanded;
                    Audio144630.this.playlist.repeatMode = repeatMode2;
                    Audio144630.this.playlist.shuffleMode = shuffleMode2;
                    Audio144630.this.syncServicePlaylist(Audio144630.this.playlist);
                    Audio144630.this.refreshPlaylistView();
                    Audio144630.this.updateShuffleIndicator(Audio144630.this.getShuffleMode());
                    Audio144630.this.updateRepeatIndicator(Audio144630.this.getRepeatMode());
                    if (updateService) {
                        Audio144630.this.audioService.setPlaylist(Audio144630.this.playlist);
                        Audio144630.this.audioService.resumePosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio144630.this.hideRefreshSpinner();
            }
            else if (!"com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.meldetec.teloletbusmajulancar.Audio144630.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name; only ERROR_EXPANDING is handled, by hiding
                // the spinner.
                final String status = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        Audio144630.this.hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Receives the RINGTONE_SET and ERROR broadcasts that onStart registers it for.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.meldetec.teloletbusmajulancar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
