/*
 * Drives a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and sends play, pause, stop, next and previous requests to
 * a bound AudioService as intents. Expandable track lists go through Audio144625_PlaylistManager,
 * which loads, expands and saves them in the background and reports back by broadcast;
 * PlaylistManagerReceiver then adopts the manager's playlist and hands it to the service. The
 * service's broadcasts, taken by AudioServiceReceiver, drive the seek bar, play/pause buttons,
 * title and blinking time display, but only while the service plays this screen's playlist.
 * Shuffle and repeat modes live in shared preferences and are read back whenever a playlist is
 * built or an indicator redrawn. A per-row context menu leads to track info dialogs, sharing,
 * cache actions and a permission chain for setting a track as ringtone, notification or alarm
 * sound.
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
 * Acts as the click listener of the control-bar buttons and as both adapter listeners, so
 * PlaylistAdapter reports row taps to onTrackSelected and asks onCreateItemContextMenu to fill
 * each row's long-press menu. State sits in instance fields shared by the lifecycle callbacks, the
 * two ServiceConnections, the broadcast receivers and the dialog callbacks, which all run on the
 * main thread; CacheSyncTask.doInBackground is the part that runs on a worker thread.
 */
public class Audio144625 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {

    // Persisted state-related constants
    private final static String SHARED_PREFS_NAME = "com.meldetec.teloletbusmajulancar.AudioActivity";
    /**
     * Key, in the file named by SHARED_PREFS_NAME, for the ShuffleMode name; setShuffleMode writes
     * it with name() and loadShuffleMode parses it with valueOf, so the stored text must match an
     * enum constant exactly.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the RepeatMode name, written by setRepeatMode and read through loadRepeatMode by the
     * indicator, the repeat toggle and onPrepareOptionsMenu; a missing key reads as OFF.
     */
    private final static String REPEAT_MODE = "REPEAT_MODE";
    /**
     * This key and the next two go to the activity's own getPreferences file, not to
     * SHARED_PREFS_NAME. savePlaybackState writes them on every pause and before a manual refresh,
     * and refreshPlaylistView reads LISTINDEX back to restore the scroll row.
     */
    private final static String LISTINDEX = "listIndex";
    private final static String PLAYERSTATE = "playerState";
    private final static String CURRENTTRACK = "currentTrack";

    // Saved instance state-related constants
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * The instance-state keys from here to STATUS_TEXT exist only in the Bundle of
     * onSaveInstanceState, so they survive rotation and process recreation but are absent on a
     * fresh launch, where onCreate leaves the fields at their defaults.
     */
    private final static String LAST_BAD_HTML = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Carries refreshSpinning, so a spinner that was requested before the options menu existed is
     * still started once onCreateOptionsMenu runs in the recreated activity.
     */
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Carries playlistExpandable for a restore that happens while the manager is busy, when
     * onCreate skips Playlist.isExpandable and relies on the saved value.
     */
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS_TEXT = "StatusText";

    // Dialog ids
    private final static int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs of showDialog and onCreateDialog. The code here closes the
     * progress dialog with removeDialog, so a fresh one is built for each fetch, while the info
     * dialog is built once and refilled by onPrepareDialog every time it is shown.
     */
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    // Request code for the write settings screen
    private final static int REQUEST_WRITE_SETTINGS = 50;

    private static boolean unusedFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * "material" argument and returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /* Instance variables of Audio144625 */

    // Layout theme
    int layoutTheme = -1;

    // Context menu group ids
    private final static int CONTEXT_MENU_RINGTONE_ID = 1;
    /**
     * Context-menu group ids. Each menu item also carries its row position as the item id, and
     * onContextItemSelected dispatches on the group. The first three double as runtime-permission
     * request codes and as the values held in pendingRequestCode, so they must stay distinct from
     * REQUEST_WRITE_SETTINGS and from request codes the superclass handles.
     */
    private final static int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
    private final static int CONTEXT_MENU_ALARM_SOUND_ID = 3;
    private final static int CONTEXT_MENU_SHARE_ID = 4;
    private final static int CONTEXT_MENU_TRACK_INFO_ID = 6;
    /**
     * The cache and playback groups below are dispatched in onContextItemSelected like the others,
     * each acting on the row whose position is the item id.
     */
    private final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 11;
    private final static int CONTEXT_MENU_DOWNLOAD_ID = 12;
    private final static int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
    private final static int CONTEXT_MENU_PLAY_ID = 14;
    private final static int CONTEXT_MENU_PLAY_CACHED_ID = 15;
    private final static int CONTEXT_MENU_PAUSE_ID = 16;
    private final static int CONTEXT_MENU_STOP_ID = 17;
    private final static int CONTEXT_MENU_RESET_POSITION_ID = 18;
    private final static int CONTEXT_MENU_DELETE_CACHED_FILE_ID = 19;
    /**
     * -1 means no request is pending. pendingRequestCode holds a ringtone group id and
     * pendingRequestIndex holds the selected row index.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * Replaced in onStart by the value stored in the podcast preferences, so a setting changed
     * elsewhere applies each time this screen becomes visible again.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so quick successive mode changes change
     * the text of one toast instead of creating a new toast each time.
     */
    private Toast toast = null;

    // Theme colors
    private int primaryColor = -536870913;
    /**
     * Both colors start at one fixed value and are recomputed by applyThemeColors, first from
     * onCreate with -1 and again when the toolbar palette is ready; the shuffle and repeat
     * indicators read them whenever they are redrawn.
     */
    private int accentColor = -536870913;

    // Flags for enabling context menu options
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The menu flags decide which rows onCreateItemContextMenu offers and are checked again when a
     * row is chosen; shareActionEnabled keeps or removes the toolbar share action in
     * onCreateOptionsMenu.
     */
    private boolean shareActionEnabled = true;

    // Service-related
    private boolean serviceBound = false;
    /**
     * serviceStarted is set as soon as a bind is requested, serviceBound only when
     * onServiceConnected runs. onStart binds only when both are false, so a bind still in flight
     * is not repeated, and onStop unbinds when either is true and then clears both.
     */
    private boolean serviceStarted = false;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy; it is
     * unset until the connection completes, so callers test it before use.
     */
    private AudioService audioService;
    /**
     * The playlist shown in the list. It can be replaced by the service's instance on connect or
     * by the manager's instance after a load or expansion, and in those paths the adapter and the
     * service are pointed at the new instance as well.
     */
    private Playlist playlist;
    private CacheSyncListener eventBus;

    // Cache-related
    private boolean cacheServiceBound;
    /**
     * Set only by cacheConnection. While it is null, download and delete requests go to
     * AudioCacheService as intents instead, and cancel and reset-position requests leave the cache
     * untouched.
     */
    private AudioCacheService audioCacheService;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null check before creation keeps each one registered at most once per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Audio144625.SetRingtoneReceiver setRingtoneReceiver;

    // Blinking
    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips the current-time view: with titleBlinkVisible false it hides the view and
     * then sets the flag, so the following tick shows it again, giving an on/off blink for as long
     * as the controller runs.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() { public void run() {
        if (currentTimeView != null) {
            if (titleBlinkVisible)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible; }
        }
    });

    // Handlers and Runnables
    private final Handler handler = new Handler();
    /**
     * Reads the service position each time it runs and posts itself again one second later only
     * while the service reports playing, so the loop ends on its own after a pause or stop. A
     * position of -1 shows 0:00 as the label. updateSeekBar is what starts the loop.
     */
    private Runnable progressUpdater = new Runnable() { public void run() {
        if (audioService != null && seekBar != null) {
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00"); }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    }};

    // Orientation values
    private int lastRotationIndex = -1;

    // UI view elements
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to find the first fully visible row and by refreshPlaylistView to
     * scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * These view fields are filled lazily by the setters that use them; onStop nulls
     * trackTitleView and seekBar so they are looked up again after the activity comes back.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Other class variables
    private String statusText;
    private int toolbarColor;
    /**
     * True when the track arrays need expansion by the playlist manager. It selects the manager
     * path in onCreate and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    boolean showingTrackInfo;
    /**
     * When set, the next refreshPlaylistView with a known service, or the next service connection,
     * starts track 0. onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null; showRefreshProgress
     * sets it in that case and clears it once the spinner is actually attached.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; it becomes true only where the playlist is found
     * to be expandable or is restored as such.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;

    /**
     * Inflated by onCreateDialog for the info dialog and read again by onPrepareDialog to fill it
     * and by onSaveInstanceState to capture its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The info fields are filled by fillTrackInfo and round-trip through the instance state, so
     * the info dialog can be refilled after recreation; a null or empty field hides its section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value means the progress dialog is up; it
     * is parcelled into the instance state and, on restore, makes onCreate treat info work as
     * still under way.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata or HTML task, kept so it can be cancelled from the progress dialog's
     * cancel listener and from onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so a value written on another thread is seen on the main thread. It holds the
     * source uri that last delivered no stream info, and canFetchStreamInfo compares each new uri
     * with it.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled with interruption and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask; // To synchronize cache with playlist

    /* Activity lifecycle callbacks */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call superclass onCreate()
        super.onCreate(savedInstanceState);

        // Set the activity title in the toolbar
        setToolbarTitle(R.string.Audio144625_activity_title);

        // Inflate the music controls view stub
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) leaves the inflated root with whatever id its own layout
        // declares instead of overwriting it. If inflation gives nothing back, the stub is hidden
        // so it takes no space.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) { viewStub.setVisibility(View.GONE); } }

        // Set the onClick handlers for the player buttons and the shuffle and repeat indicators
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // The play and pause buttons are kept in fields because updatePlayPauseButtons later
        // toggles them between VISIBLE and GONE; the other controls only need their listener.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id; a control missing from the layout is simply skipped.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Get the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance in the case where the RecyclerView size won't change
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet known; the theme index is read once and then passed to getAppName for
        // the share-text fallback.
        if (layoutTheme == -1)
            layoutTheme = AppDefaults.getThemeIndex(this);

        // Create boolean to see if getting track info
        boolean gettingTrackInfo = false;

        // Restore saved instance data
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A parcelled pending item or an info dialog that was open both count as track-info
            // work under way. Either one changes the max age passed to loadPlaylist below from the
            // one-day value to 0.
            gettingTrackInfo = (pendingInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The last title text is put back at once instead of waiting for the service to report
            // one.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Playlist-related
        pendingPlaylistRefresh = false;

        // Load or build the playlist unless the playlist manager is already busy with it
        if (!Audio144625_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, the path is chosen here. An expandable track list is loaded
            // asynchronously from its saved file and arrives later as a PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast; otherwise the playlist is built from the resource
            // arrays on the spot and shown.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio144625_track_types, R.array.Audio144625_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than one day is refreshed
                long maxAgeMillis = ((!showingTrackInfo) && (!gettingTrackInfo)) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {

                // Build the playlist directly from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path and owner class name are given to the playlist built in
                // expandPlaylist, and both take their modes from preferences, so the directly
                // built and the expanded playlists are set up alike.
                builder.path = "Audio144625/playlist_607783_417767_144625";
                builder = builder.fromResources(this, R.array.Audio144625_track_files,
                        R.array.Audio144625_track_titles, R.array.Audio144625_track_descriptions,
                        R.array.Audio144625_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                // The first call creates the adapter; pendingPlaylistRefresh is false here, so no
                // track is started.
                refreshPlaylistView(); }
        } else {

            // Only on a new create (i.e. not on a restore after a screen rotate)
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio144625_track_types, R.array.Audio144625_track_files);

            // While the manager is busy the playlist will come by broadcast. On a fresh create the
            // expandable flag is computed here, on a restore it comes from the bundle. An
            // expansion in progress shows the spinner, or defers it until the menu exists.
            if (Audio144625_PlaylistManager.isExpanding(this))
                showRefreshProgress(); }

        // Set the volume control buttons to work on the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into the content ad layout
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotationIndex = display.getRotation();

        // Set the theme colors
        applyThemeColors(-1); }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" argument.
        return sParentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isDetailActivity() {
        return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Gives the superclass the candidate parent activity classes from the activity_000_classes
        // string array.
        return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio"; }

    @Override
    protected void setContentView() {
        // Called by the superclass to set audio_main; onCreate uses the recycler view from this
        // layout without a null check, so the layout must contain R.id.recycler.
        setContentView(R.layout.audio_main); }

    /**
     * Playback state is written on every pause, so the scroll row and current index reflect the
     * last time the screen lost focus; retainingInstance is reset afterwards.
     */
    @Override
    protected void onPause() {

        // Call superclass onPause()
        super.onPause();

        // Save the playback state
        savePlaybackState();

        // Set the retainingInstance flag to false
        retainingInstance = false; }

    /**
     * Marks that a configuration change is retaining this instance; no extra object is retained
     * and the superclass value is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set the retainingInstance flag
        retainingInstance = true;

        // Return the superclass return value
        return super.onRetainCustomNonConfigurationInstance(); }

    /**
     * Saves everything onCreate restores. The scroll offset is read from the live dialog only
     * while the info dialog is showing; otherwise the key is left out and onCreate falls back to
     * 0. The pending item is written only when non-null, so a null read on restore means no fetch
     * was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Call superclass onSaveInstanceState()
        super.onSaveInstanceState(outState);

        // If we are getting track info, save the pending item in the persisted bundle
        if (pendingInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);

        // Save other instance fields in the persisted bundle
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // If we're showing track info, get the scrollview scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY); } }

        // Save info fields in the persisted bundle
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText); }

    /**
     * Adds nothing of its own; the activity's fields are already read from the bundle in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Restore the superclass state
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        // Call superclass onResume()
        super.onResume();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged. The accent is always passed on
     * to applyThemeColors, where -1 again means the theme text color is used; for example a valid
     * swatch with an accent of -1 colors the bar while the controls keep their theme-derived
     * tints.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchLightMutedColor, int accentColor) {

        // Color the music controls with the toolbar swatch
        if (swatchLightMutedColor != -1) {
            toolbarColor = swatchLightMutedColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null)
                controlBar.setBackgroundColor(toolbarColor); }

        // Apply the theme colors
        applyThemeColors(accentColor); }

    /**
     * Only expandable playlists are refreshed on restart, after the ad refresh. The manager's last
     * status decides: EXPANDED starts a new expansion, SAVED a load with the same max age onCreate
     * uses; any other status leaves the current playlist as it is.
     */
    @Override
    protected void onRestart() {

        // Call superclass onRestart()
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Reexpand or reload the playlist depending on the playlist manager status
            PlaylistStatus status = Audio144625_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist(); }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); } }
    }

    /**
     * Binding here and unbinding in onStop limit the service connection to the visible period. The
     * bind intent carries the START action and player type 0, and BIND_AUTO_CREATE creates the
     * service if needed. The receivers are registered next, and updateSeekBar then disables the
     * bar unless a known service is already playing this playlist.
     */
    @Override
    protected void onStart() {

        // Call superclass onStart()
        super.onStart();

        // Get the player type from the settings
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind AudioService
        if ((!serviceBound) && (!serviceStarted)) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.meldetec.teloletbusmajulancar.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers of this activity
        if (audioServiceReceiver == null) {
            // The service's five broadcast actions share one receiver; AudioServiceReceiver sorts
            // them by action.
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.broadcast.STATE_CHANGED");
            filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter); }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldetec.teloletbusmajulancar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter); }
        if (playlistManagerReceiver == null) {
            // All five playlist-manager outcomes go to PlaylistManagerReceiver, which reacts to
            // loaded, not loaded, expanded and error, and passes over saved.
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter); }

        // Update the seek bar
        updateSeekBar(); }

    /**
     * Order matters here. The playlist is saved first, unless the manager is already saving or
     * expanding; then the cache sync task is cancelled, the service unbound and both flags cleared
     * so onStart binds again, the receivers unregistered, the cached views dropped and the spinner
     * removed.
     */
    @Override
    protected void onStop() {
        super.onStop(); // Call superclass onStop()
        // Save the playlist if needed
        if (playlistExpandable && (!Audio144625_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (cacheSyncTask != null) { cacheSyncTask.cancel(true); cacheSyncTask = null; }
        if (serviceBound || serviceStarted) { unbindService(playerConnection); serviceBound = false; serviceStarted = false; }
        if (audioServiceReceiver != null) { unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null; }
        if (setRingtoneReceiver != null) { unregisterReceiver(setRingtoneReceiver); setRingtoneReceiver = null; }
        if (playlistManagerReceiver != null) { unregisterReceiver(playlistManagerReceiver); playlistManagerReceiver = null; }
        // Clear view references so they are reacquired
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels a running info task and clears the pending item and the service reference. If a
     * restore follows, the pending item was already written by onSaveInstanceState, so the new
     * instance receives it from the bundle.
     */
    @Override
    protected void onDestroy() {
        // Call superclass onDestroy()
        super.onDestroy();

        // Cancel the track info task if it is running
        if (infoTask != null) { infoTask.cancel(true); infoTask = null; }

        // Clear saved instance vars
        pendingInfoItem = null;

        // Clear instance vars
        audioService = null;
    }

    /* Events */

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands the whole playlist to the service and starts it at the playlist's current index,
     * or 0 without a playlist. Previous and next go to the service only when it is playing this
     * playlist; otherwise they move the local current index and redraw the rows, so the next Play
     * starts from there.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Set and play the playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio144625.this, audioService.getClass());
                    startIntent.putExtra("com.meldetec.teloletbusmajulancar.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    startIntent.putExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
                    startService(startIntent); }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Audio144625.this, audioService.getClass()));
            }
            else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio144625.this, audioService.getClass()));
            }
            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio144625.this, audioService.getClass())); }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged(); }
                else { Toast.makeText(Audio144625.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio144625.this, audioService.getClass())); }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged(); }
                else { Toast.makeText(Audio144625.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The current mode is read from preferences, not from the playlist, so the toggle
                // works even before any playlist exists; SEQUENTIAL turns into SHUFFLE and
                // anything else into SEQUENTIAL.
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                // Repeat cycles through three modes: OFF becomes ONE_TRACK, ONE_TRACK becomes
                // ALL_TRACKS and ALL_TRACKS becomes OFF, each with its own toast; two taps from
                // OFF end on ALL_TRACKS.
                switch (currentRepeatMode) {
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
                        break; } }
        } }

    @Override
    public void onBackPressed() {
        super.onBackPressed(); }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0)
            playTrackAt(position); }

    /**
     * Every item added uses the row position as its item id, which onContextItemSelected reads
     * back. Track info is offered only when the row has an item, and the ringtone entry also
     * requires hasPhoneService; an invalid position or a missing playlist leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Create the context menu
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_ID, position, Menu.NONE, R.string.audio_context_menu_track_info); }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title); }
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(CONTEXT_MENU_RINGTONE_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(CONTEXT_MENU_ALARM_SOUND_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(CONTEXT_MENU_SHARE_ID, position, Menu.NONE, R.string.audio_context_menu_share); } }

    /**
     * An item id of -1 skips the switch. Groups 1 to 3 first check the system-settings write
     * grant: if granted, the storage-permission step starts; if not, the request is parked in the
     * pending fields and the user is sent to the settings screen. A recognised group counts as
     * handled even when its flag is off or nothing was done; only unknown groups reach the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle the context menu
        int selectedItemIndex = item.getItemId();
        if (selectedItemIndex != -1) {
            switch(item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE_ID:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) requestRingtonePermission(CONTEXT_MENU_RINGTONE_ID, selectedItemIndex);
                        else requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_ID, selectedItemIndex); }
                    handled = true; break;
                case CONTEXT_MENU_NOTIFICATION_SOUND_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) requestRingtonePermission(CONTEXT_MENU_NOTIFICATION_SOUND_ID, selectedItemIndex);
                        else requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND_ID, selectedItemIndex); }
                    handled = true; break;
                case CONTEXT_MENU_ALARM_SOUND_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) requestRingtonePermission(CONTEXT_MENU_ALARM_SOUND_ID, selectedItemIndex);
                        else requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND_ID, selectedItemIndex); }
                    handled = true; break;
                case CONTEXT_MENU_SHARE_ID:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(selectedItemIndex);
                            if (shareItem != null) {
                                // buildTrackTitle already wraps non-empty text in listening_to; an
                                // item with neither title nor uri falls back to the app name.
                                String shareText = buildTrackTitle(shareItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, layoutTheme));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText); }
                            else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); } }
                        else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
                        if (shareIntent != null)
                            startActivity(shareIntent); }
                    handled = true; break;
                // The info fetch does not start here: the item is parked in pendingInfoItem and
                // the progress dialog is shown, and onPrepareDialog launches the matching task.
                case CONTEXT_MENU_TRACK_INFO_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedItemIndex);
                        if (trackItem != null) {
                            if (trackItem.type.isLiveStream()) {
                                pendingInfoItem = trackItem; showDialog(DIALOG_GETTING_TRACK_INFO); }
                            else { pendingInfoItem = trackItem; showDialog(DIALOG_GETTING_TRACK_INFO); } } }
                    handled = true; break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID:
                    // Download the item and play it afterwards
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedItemIndex);
                        // Live streams and items that are not cacheable are never downloaded. With
                        // the cache service bound the request is a direct call; otherwise
                        // AudioCacheService is started with the uri and AUTOPLAY set to true,
                        // which the plain download entry below sets to false.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true; break;
                case CONTEXT_MENU_DOWNLOAD_ID:
                    // Download the item without playing it
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedItemIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true; break;
                // Cancelling works only through the bound cache service.
                case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(selectedItemIndex);
                        if (trackItem != null)
                            audioCacheService.cancelDownload(trackItem.uri);
                    }
                    handled = true; break;
                case CONTEXT_MENU_PLAY_ID:
                    playTrackAt(selectedItemIndex);
                    handled = true; break;
                case CONTEXT_MENU_PLAY_CACHED_ID:
                    playTrackAt(selectedItemIndex);
                    handled = true; break;
                case CONTEXT_MENU_PAUSE_ID:
                    // Pause and stop act only when the chosen row is the service's current track
                    // within this playlist, so choosing them on any other row does nothing;
                    // autostart is turned off before the intent is sent.
                    if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio144625.this, audioService.getClass()));
                    }
                    handled = true; break;
                case CONTEXT_MENU_STOP_ID:
                    if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio144625.this, audioService.getClass()));
                    }
                    handled = true; break;
                case CONTEXT_MENU_RESET_POSITION_ID:
                    if (audioService != null && playlist != null) {
                        boolean setPlayProgressView;
                        // For the row that is playing, the service seeks to 0 and the stored cache
                        // progress is zeroed if the cache service is bound; for any other row only
                        // the stored progress can be zeroed, which needs the cache service. The
                        // rows are redrawn only when one of these happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getItemUri(selectedItemIndex), 0);
                            setPlayProgressView = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(selectedItemIndex), 0);
                            setPlayProgressView = true;
                        }
                        else {
                            setPlayProgressView = false;
                        }
                        if (setPlayProgressView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true; break;
                case CONTEXT_MENU_DELETE_CACHED_FILE_ID:
                    // Deleting follows the download pattern: a direct call with the cache service
                    // bound, otherwise an intent with the DELETE action and the item uri.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedItemIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent); }
                        }
                    }
                    handled = true; break;
                default:
                    break;
      } } if (!handled) handled = super.onContextItemSelected(item);
        return handled; }

    /**
     * Share is pinned to the toolbar with its icon when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and its reference stored so
     * showRefreshProgress can attach a spinner to it; a spinner requested earlier starts now. The
     * base class is called with the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            // Get the MenuItem that shows the progress indicator when we need it
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the progress indicator if it was requested before the menu existed
            if (refreshSpinning)
                showRefreshProgress(); }
        else {
            refreshMenuItem = null; menu.removeItem(R.id.refresh);
        }

        // Return the value from the base class
        return super.onCreateOptionsMenu(inflater, menu, false); }

    /**
     * Share text, while the service has a track: listening_to around the now-playing text unless
     * that text is empty or equals no_track, then a space and the item uri when the item has a
     * shareable uri. Without a service track the local current item goes through buildTrackTitle.
     * Empty text falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri; } }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = buildTrackTitle(playlist.getCurrentItem());
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, layoutTheme));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break; }
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // The scroll row and index are saved before the expansion replaces the playlist, so
            // refreshPlaylistView can scroll back to the same row afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle items return false after changing the mode, so the superclass also
            // receives them; the repeat items count as handled only when a playlist exists.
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
                    handled = true; }
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true; }
                else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true; }
                else handled = false;
                break;
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break; }
        return handled || super.onOptionsItemSelected(item); }

    /**
     * The radio checks are rebuilt from preferences every time the menu is prepared, not from the
     * playlist; an unexpected repeat mode checks the OFF item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true); } }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int modeItemId;
                switch (repeatMode) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break; }
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null)
                    modeItem.setChecked(true); } }
        return super.onPrepareOptionsMenu(menu); }

    /**
     * Each dialog is created once per id and reused until removeDialog, while onPrepareDialog
     * refreshes its content on every show. OK or cancel on the info dialog clears
     * showingTrackInfo, which onPrepareDialog requires before filling anything. Cancelling the
     * progress dialog cancels the task and removes the dialog only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Declare a Dialog object to return
        Dialog dialog;

        // Create the appropriate dialog
        switch(id) {

            case DIALOG_SHOW_TRACK_INFO:

                // Inflate the dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false; }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false; }})
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                // Show an indeterminate progress dialog while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }});
                break;

            default:
                dialog = super.onCreateDialog(id); }

        // Return the dialog
        return dialog; }

    /**
     * For the info dialog, an empty title gets a placeholder, and each of the artist, album, year,
     * stream-status and description sections is shown with its heading and divider line only when
     * its text is non-empty, otherwise set to GONE. For the progress dialog, the fetch for
     * pendingInfoItem is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog); // Call superclass onPrepareDialog() method

        // Set the dialog contents
        if (id == DIALOG_SHOW_TRACK_INFO) {

            // Get the controls
            if (showingTrackInfo && trackInfoView != null) {

                // Load track title view
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) titleTextView.setText(trackInfoTitle);
                    else titleTextView.setText(getString(R.string.track_has_no_title));
                }

                // Load artist view
                View artistHeadingLayout = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineLayout = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingLayout != null) artistHeadingLayout.setVisibility(View.VISIBLE);
                    if (artistLineLayout != null) artistLineLayout.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE); }
                } else {
                    if (artistHeadingLayout != null) artistHeadingLayout.setVisibility(View.GONE);
                    if (artistLineLayout != null) artistLineLayout.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                // Load album view
                final View albumHeadingLayout = trackInfoView.findViewById(R.id.album_heading);
                View albumLineLayout = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingLayout != null) albumHeadingLayout.setVisibility(View.VISIBLE);
                    if (albumLineLayout != null) albumLineLayout.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE); }
                } else {
                    if (albumHeadingLayout != null) albumHeadingLayout.setVisibility(View.GONE);
                    if (albumLineLayout != null) albumLineLayout.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                // Load year view
                final View yearHeadingLayout = trackInfoView.findViewById(R.id.year_heading);
                View yearLineLayout = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingLayout != null) yearHeadingLayout.setVisibility(View.VISIBLE);
                    if (yearLineLayout != null) yearLineLayout.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE); }
                } else {
                    if (yearHeadingLayout != null) yearHeadingLayout.setVisibility(View.GONE);
                    if (yearLineLayout != null) yearLineLayout.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                // Load shoutcast view
                final View shoutcastHeadingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineLayout = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingLayout != null) shoutcastHeadingLayout.setVisibility(View.VISIBLE);
                    if (shoutcastLineLayout != null) shoutcastLineLayout.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE); }
                } else {
                    if (shoutcastHeadingLayout != null) shoutcastHeadingLayout.setVisibility(View.GONE);
                    if (shoutcastLineLayout != null) shoutcastLineLayout.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                // Load description view
                final View descriptionHeadingLayout = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineLayout = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingLayout != null) descriptionHeadingLayout.setVisibility(View.VISIBLE);
                    if (descriptionLineLayout != null) descriptionLineLayout.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } }); } }
                } else {
                    if (descriptionHeadingLayout != null) descriptionHeadingLayout.setVisibility(View.GONE);
                    if (descriptionLineLayout != null) descriptionLineLayout.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Without a pending item no task starts; an error runnable is posted instead.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // A live stream whose uri passes canFetchStreamInfo gets an HTML fetch; one that
                // fails the check goes straight to showTrackInfo with StreamInfo.empty(), which
                // fills only the title and description. Other items read metadata: packaged assets
                // through AssetInfoTask, other uris through StreamInfoTask.
                if (item.type.isLiveStream()) {
                    if (canFetchStreamInfo(item.uri)) {

                        // Get the stream info asynchronously
                        pendingInfoItem = item;
                        // An error -1 or -3 records this source in lastBadHtml, so the next
                        // request for it skips the fetch. lastBadHtml is kept across recreation
                        // through the instance state.
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Audio144625_TrackInfoDownloadCallback(this, item));
                        infoTask = htmlFetchTask;

                        // Execute the fetch task
                        htmlFetchTask.execute(new String[]{item.uri}); }
                    else
                        showTrackInfo(item, StreamInfo.empty()); } else {

                    // Read the metadata of the asset or file asynchronously
                    pendingInfoItem = item;

                    TrackInfoListener metadataListener = new Audio144625_TrackInfoReadyListener(this, item);

                    // Assets are opened relative to the playlist folder when it is set and
                    // non-empty: folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3", while
                    // an empty folder opens "bell.mp3". If opening fails, the pending fields are
                    // cleared before the fallback is posted.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                        infoTask = assetInfoTask;
                        try {
                            String folder = this.playlist.folder;
                            String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);

                            // Execute the task
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)}); }
                        catch (IOException e) {
                            e.printStackTrace();

                            // Clear pending variables
                            infoTask = null; pendingInfoItem = null;

                            // Show what the item itself provides
                            if (handler != null)
                                handler.post(new Audio144625_TrackInfoFallback(this, item));
                                    } }
                    else { // AudioItem is a URL
                        StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri}); } } }
            else if (handler != null)
                handler.post(new Audio144625_TrackInfoErrorRunnable(this)); } }

    // Bind/Unbind AudioService
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service reference from the binder, refreshes the seek bar and starts the time
        // blinking if the service is paused. Then the playlists are reconciled: a non-empty
        // service playlist with the same identity replaces this one; a missing or empty one is
        // replaced by this playlist; a different non-empty one is left untouched. A pending
        // refresh then starts track 0.
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // Update the seekbar
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Share the playlist with the service
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // The service already has this playlist, so take over its copy
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the activity, the adapter and the service hold one Playlist
                        // object, so index and mode changes made through any of them are seen by
                        // all.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist); } }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false); }

                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false; } }

            // Update the shuffle/repeat ui elements
            updateModeIndicators(); }
        // Only the bound flag is cleared; audioService keeps its old reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) { serviceBound = false; } };

    // Bind AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // As soon as the cache service connects it loads this screen's cache index file,
        // Audio144625_cache.dat.
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio144625_cache.dat"); }
        public void onServiceDisconnected(ComponentName className) {
            // Disconnecting also drops the eventBus reference.
            cacheServiceBound = false; eventBus = null; } };

    /**
     * Builds the share text. With a title, the extras go in parentheses in album, artist, year
     * order, e.g. "Song (Album, Artist, 1999)" or "Song (Artist)", and web links add the uri after
     * a space. Without a title the uri is used. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String buildTrackTitle(AudioItem item) {

        // Get the track title text
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Append the album, artist and year in parentheses
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // For example, title "T", album "A", no artist and year "1999" give "T (A, 1999)";
                // a year alone gives "T (1999)"; with none of the three no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasArtist)
                            trackTitle = trackTitle + ", " + artist;
                        if (hasYear)
                            trackTitle = trackTitle + ", " + year; }
                    else if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasYear)
                            trackTitle = trackTitle + ", " + year; }
                    else if (hasYear)
                        trackTitle = trackTitle + year;
                    trackTitle = trackTitle + ")"; }
                boolean isWebLink = item.hasShareableUri();
                if (isWebLink) {
                    if (trackTitle.length() > 0)
                        trackTitle = trackTitle + " ";
                    trackTitle = trackTitle + item.uri; } }
            else {
                // A null item leaves the text empty as well, and callers then fall back to the app
                // name.
                String resName = item.uri;
                if (resName != null && resName.length() > 0)
                    trackTitle = item.uri;
                else
                    trackTitle = ""; } }
        if (trackTitle.length() > 0)
            trackTitle = getString(R.string.listening_to, trackTitle);

        // Return the built track title
        return trackTitle; }

    /**
     * Only stream info fills the stream title and the status block; artist, album and year are
     * always cleared, so those sections stay hidden on this path. With info, a non-empty stream
     * title goes under the item title after one empty line, and the block lists online state,
     * current and unique listeners, peak, maximum and bitrate on separate lines. A serverStatus of
     * 0 reads as offline, any other value as online.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getStreamTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getStreamTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = new StringBuilder()
                    .append(streamInfo.serverStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString(); }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = ""; }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description; }

    /**
     * The pending fields are cleared at once, but the dialog swap is posted to the handler,
     * created with the activity on the main thread, so it runs there in order: remove the progress
     * dialog, fill the fields, reset the scroll to the top, then show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() { public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(item, streamInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_SHOW_TRACK_INFO);
                canFetchStreamInfo(item.uri); } }); }

    // Stream info is only fetched for a source other than the last one that delivered none
    private boolean canFetchStreamInfo(String uri) {
        // Returns false for a null uri and for the uri equal to lastBadHtml; while lastBadHtml is
        // null, any non-null uri passes.
        return uri != null && !uri.equals(lastBadHtml); }

    // Method which implements the OnRequestPermissionsResultCallback interface
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the context menu group id (1 to 3) passed by
        // requestRingtonePermission, and pendingRequestIndex holds the row index. A denial or an
        // empty result only clears the pending request.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_ID: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsRingtoneType(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break; }
            case CONTEXT_MENU_NOTIFICATION_SOUND_ID: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsRingtoneType(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break; }
            case CONTEXT_MENU_ALARM_SOUND_ID: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsRingtoneType(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                break; }
            default: {
                // Call the superclass method which this method overrides
                super.onRequestPermissionsResult(requestCode, permissions, grantResults); } }
        // The pending pair is cleared for every request code, including codes passed to the
        // superclass.
        pendingRequestCode = -1; pendingRequestIndex = -1; }

    // Continues a pending ringtone request after returning from the write settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both pending values must be set for the chain to resume; returning without the grant
        // drops the request. The superclass still receives this result like any other.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestIndex != -1))
                    requestRingtonePermission(pendingRequestCode, pendingRequestIndex); }
            else { pendingRequestCode = -1; pendingRequestIndex = -1; } }
        super.onActivityResult(requestCode, resultCode, data); }

    /**
     * Before API 23 there is no per-app grant for writing system settings, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {

        // If build number is 23 (M) or better, check the permission
        boolean canChangeSystemSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canChangeSystemSettings = Settings.System.canWrite(this); }

        // Return the value of the local variable
        return canChangeSystemSettings; }

    /**
     * Second stage of the chain. Without the storage permission, a confirm dialog explains it
     * first when the system asks for a rationale, and OK then requests it with the pending group
     * id as request code; otherwise it is requested directly with ringtoneType. The answer comes
     * to onRequestPermissionsResult. With the permission held, the track is set at once and the
     * pending pair cleared.
     */
    private void requestRingtonePermission(int ringtoneType, int selectedItemIndex) {
        // Set the request parameters
        pendingRequestCode = ringtoneType;
        pendingRequestIndex = selectedItemIndex;
        // Check if the WRITE_EXTERNAL_STORAGE permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted. If user has denied the permission previously, display a notice
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio144625.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode); break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1; pendingRequestIndex = -1; } } },
                        new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1; pendingRequestIndex = -1; } });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType); } }
        else {
            // Permission is already granted, try to set the ringtone
            switch(ringtoneType) {
                // The group id selects the RingtoneManager type: 1 ringtone, 2 notification, 3
                // alarm; any other value sets nothing.
                case CONTEXT_MENU_RINGTONE_ID: {
                    setTrackAsRingtoneType(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break; }
                case CONTEXT_MENU_NOTIFICATION_SOUND_ID: {
                    setTrackAsRingtoneType(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break; }
                case CONTEXT_MENU_ALARM_SOUND_ID: {
                    setTrackAsRingtoneType(selectedItemIndex, RingtoneManager.TYPE_ALARM);
                    break; }
                default: {
                    break; } }
            pendingRequestCode = -1; pendingRequestIndex = -1; } }

    /**
     * OK opens the system screen for this package's write-settings grant and returns to
     * onActivityResult with REQUEST_WRITE_SETTINGS, which resumes the chain; Cancel or cancelling
     * the dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedItemIndex) {
        // Set the request parameters
        pendingRequestCode = requestCode;
        pendingRequestIndex = selectedItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.meldetec.teloletbusmajulancar"));
                            startActivityForResult(intent,
                                    REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1; pendingRequestIndex = -1; } } },
                new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1; pendingRequestIndex = -1; } }); }

    /**
     * A missing telephony service counts as having one; only a phone type reported as NONE returns
     * false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)); }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog reaches the separate cancel listener instead.
     */
    private void showConfirmDialog(String confirmMessage,
                                   DialogInterface.OnClickListener responseListener, DialogInterface.OnCancelListener cancelListener) {

        // Create, build, and show the dialog
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(confirmMessage).setPositiveButton(android.R.string.ok, responseListener).setNegativeButton(android.R.string.cancel, responseListener)
                .setOnCancelListener(cancelListener).create().show(); }

    /**
     * Preferences take priority, and a missing key already yields OFF, so the playlist and service
     * fallbacks are reached only if getSharedPreferences returns null. A stored name that matches
     * no RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // First try shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF; }

        // Return the value to the caller
        return repeatMode; }

    /**
     * OFF shows the plain repeat icon in the accent color; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary color, so ALL_TRACKS differs from OFF only by
     * its tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break; } } }

    /**
     * Same lookup order as loadRepeatMode, with SEQUENTIAL as the value for a missing key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // First try shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; }

        // Return the value to the caller
        return shuffleMode; }

    /**
     * With -1, the primary color becomes the primary text color of the toolbar theme when that
     * attribute resolves, and otherwise keeps its previous value; any other argument is used as
     * is. The accent starts equal to the primary and, when the theme resolves, becomes its
     * secondary text color derived from the primary. Transport buttons and the three time and
     * title texts take the primary, the shuffle and repeat indicators the accent.
     */
    private void applyThemeColors(int paletteColor) {

        // Set the colors
        if (paletteColor == -1) {
            int activityThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (activityThemeId != 0) {
                Context darkTheme = ThemeUtils.createThemedContext(this, activityThemeId);
                primaryColor = ThemeUtils.getPrimaryTextColor(darkTheme); } } else
            primaryColor = paletteColor;
        accentColor = primaryColor;
        int activityThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (activityThemeId != 0) {
            Context darkTheme = ThemeUtils.createThemedContext(this, activityThemeId);
            accentColor = ThemeUtils.getSecondaryTextColor(darkTheme, primaryColor); }

        // Style the ui views
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor); }

    /**
     * SHUFFLE only retints the current drawable with the primary color; SEQUENTIAL and any other
     * mode reset the shuffle icon and tint it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break; } } }

    /**
     * Both indicators follow the stored preferences rather than the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode()); }

    // Method to start the restoration of the playlist
    private void loadPlaylist(long autoRefreshInterval) {
        // The result arrives by broadcast: PlaylistManagerReceiver adopts the loaded playlist or,
        // on PLAYLIST_NOT_LOADED, starts an expansion. The file name matches the one savePlaylist
        // and expandPlaylist pass.
        Intent startIntent = new Intent("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.action.LOAD", null, this, Audio144625_PlaylistManager.class);
        startIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144625_playlist.json");
        startIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.MAX_AGE_MILLISECS", autoRefreshInterval);
        startService(startIntent); }

    /**
     * The local current index moves even if nothing plays. Playback needs an adapter item at that
     * index and a known service; the playlist is then handed over with autostart off and a play
     * intent names the index. trackTitleView is dropped so updateSeekBar reloads the title; if the
     * connection is not marked bound, the same intent is used to bind again, otherwise the seek
     * bar is refreshed now.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio144625.this, audioService.getClass());
            startIntent.putExtra("com.meldetec.teloletbusmajulancar.extra.TRACK_INDEX", index);
            startService(startIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE); }
            else
                updateSeekBar(); } }

    /**
     * The text is kept in statusText even when no view exists, so it is saved as STATUS_TEXT and
     * compared against no_track by the service receiver.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText); }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null)
            currentTimeView.setText(text); }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for TYPE_RINGTONE a phone-capable device; each failure shows its own toast. When
     * all pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setTrackAsRingtoneType(int selectedItemIndex, int ringtoneType) {

        // Verify the external storage state is mounted and writable
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {

            // Get our playlist and set the selected track as a ringtone
            if (playlist != null) {
                boolean exists = playlist.isValidIndex(selectedItemIndex);
                AudioItem requestedTrack = null; String folder = null;
                if (exists) {
                    requestedTrack = playlist.getItem(selectedItemIndex);
                    folder = playlist.folder; }
                if (requestedTrack != null) {
                    if (requestedTrack.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show(); }
                    else if ((!hasPhoneService())
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM",
                                requestedTrack);
                        intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent); } }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show(); } }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show(); } }
        else {
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio144625.this, toastText, Toast.LENGTH_LONG).show(); } }

    /**
     * Only the three RingtoneManager types used in this class map to names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType); }
        return ringtoneTypeName; }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text); }

    /**
     * True only when the service is known, this playlist exists and the service's playlist has the
     * same identity; the seek bar, the play/pause buttons, AudioServiceReceiver and
     * PlaylistManagerReceiver all key off it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())); }

    /**
     * RecyclerView.NO_POSITION, returned when no row is fully visible, is saved as 0; commit
     * writes synchronously, and the player state and current index are added only when a playlist
     * exists.
     */
    private void savePlaybackState() {
        // Save the index of the first fully visible row
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LISTINDEX, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYERSTATE, playlist.playerState.name());
                        prefsEditor.putInt(CURRENTTRACK, playlist.getCurrentIndex()); }
                    prefsEditor.commit(); } } } }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service is playing this playlist, so playback of another screen's playlist still shows Play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hidePlay = false;
        if (playing && isPlayingThisPlaylist())
            hidePlay = true;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (hidePlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE); }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (hidePlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE); } }

    /**
     * The playlist travels through the manager's static slot, not the intent; the intent only
     * names the action and the file, the same file loadPlaylist reads.
     */
    private void savePlaylist() {

        // Start the service to do the saving
        Intent startIntent = new Intent("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.action.SAVE", null, this, Audio144625_PlaylistManager.class);
        startIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144625_playlist.json");
        Audio144625_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(startIntent); }

    /**
     * The adapter is created on the first call, with this activity as both its listeners, and
     * later calls only swap in the playlist. The list then scrolls to the saved LISTINDEX, 0 if
     * none. A pending refresh starts track 0 when the service is stopped or paused on a different
     * playlist; the flag is cleared only when both a playlist and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio144625));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist); }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt(LISTINDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex); }
            if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrackAt(0);
                pendingPlaylistRefresh = false; } } }

    // Hands the new playlist to the service, keeping the service's current track if it is in the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Trace: the service plays S at index 4, and N, the new playlist, is the same playlist. If
        // S equals the playlist field, already set to N by the receivers, no index is copied.
        // Otherwise, if item 4 of S still matches the service's current item, N gets index 4; if
        // not, N is searched for that item, then for its uri, and an index invalid in N is not
        // applied. N takes the service's playback state whenever S exists. If S is a different
        // playlist, the method returns without handing N over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int newCurrentIndex = servicePlaylist.getCurrentIndex();
                    if (newCurrentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentAudioItem = audioService.getCurrentItem();
                        if (serviceCurrentAudioItem != null) {
                            newCurrentIndex = newPlaylist.indexOf(serviceCurrentAudioItem);
                            if (newCurrentIndex == -1)
                                newCurrentIndex = newPlaylist.indexOfUri(serviceCurrentAudioItem.uri); }
                        else
                            newCurrentIndex = -1; }
                    if (newPlaylist.isValidIndex(newCurrentIndex))
                        newPlaylist.setCurrentIndex(newCurrentIndex); }
                newPlaylist.playerState = audioService.getPlaybackState(); }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0; } }

    /**
     * The local playlist is shuffled first so the service copy can be compared by order: when both
     * already share one order, for example being one object, it is not shuffled twice. Choosing
     * SEQUENTIAL only changes the mode fields and restores no earlier order. The indicator and the
     * stored preference are updated afterwards.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // Update the local and service copies of the playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle(); }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
                if (needsShuffle) {
                    servicePlaylist.shuffle(); } } }
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode to Shared Preferences
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                sharedPrefsEditor.commit(); } }

        // Show the toast
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage); }

    /**
     * One Toast object is kept and given new text, so quick successive changes update the message
     * rather than creating new toasts; empty or null messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show(); } } }

    /**
     * Unlike shuffle, the service gets the mode through its own setter and the local playlist's
     * field is set separately, so the two agree even when they are different objects.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Set the repeat mode on the service and local playlist
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;

        // Update the repeat icon
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode to shared preferences
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit(); } }

        // Show the toast
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage); }

    // Shows the progress indicator on the refresh item, or remembers to do so once the menu exists
    private void showRefreshProgress() {
        // Once the spinner is attached the deferred flag is cleared, so onCreateOptionsMenu does
        // not attach it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false; }
        else { refreshSpinning = true; } }

    /**
     * Clears both the attached spinner and any deferred request, so a later menu build does not
     * start one.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null); }
        refreshSpinning = false; }

    private void startBlinking() {
        if (titleBlinker != null)
            titleBlinker.start(); }

    /**
     * Needs the time view to have been found; after stopping, the view is forced visible so a stop
     * between ticks cannot leave it hidden.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE); } }

    /**
     * Called when playback stops: the bar goes to 0 and the label to 0:00, looking the bar up
     * first if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00"); }

    /**
     * The seek bar is fetched anew on each call and disabled unless the service is playing this
     * playlist. With a track, the max becomes the duration, the position and total labels are
     * filled with -1 shown as 0:00, and progressUpdater is scheduled while playing. The title is
     * taken from the service only when trackTitleView is null, which onStop and playTrackAt
     * arrange. The new listener seeks only for user drags, and only while this playlist plays.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If the audioService isn't playing this playlist, or the service isn't bound, disable the seekbar
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false); }
            else {
                seekBar.setEnabled(true);
                // Set the progress, total time, and seek listener
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition)); }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00"); }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    else
                        setTotalTimeText("0:00");
                    // Update the seek bar every second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000); }
                else {
                    seekBar.setProgress(0); }
                // Set the seek bar change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Set the player position to the new progress if this playlist is playing
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress)); } }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    } });
                updatePlayPauseButtons(audioService.isPlaying()); } } }

    /**
     * A playlist built without the track arrays, but with the same path, modes and owner as in
     * onCreate, goes to the manager through its static slot; the intent names the four track
     * arrays and the file, and asks for a save afterwards. The spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio144625_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio144625/playlist_607783_417767_144625";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio144625_PlaylistManager.setCurrentPlaylist(builder.build());
        expanderIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio144625_track_files);
        expanderIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio144625_track_titles);
        expanderIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio144625_track_descriptions);
        expanderIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio144625_track_types);
        expanderIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME",
                "Audio144625_playlist.json");
        expanderIntent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        showRefreshProgress(); }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action from the Intent
            String action = intent.getAction();
            if (!"com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.meldetec.teloletbusmajulancar.SetRingtoneService.ERROR".equals(action);
            }
        } }

    /**
     * In both adoption branches, isPlayingThisPlaylist is computed against the current playlist
     * before it is replaced: true only when the service is known and holds no playlist or one with
     * the same identity. LOADED then adopts the manager's playlist with the stored modes, syncs
     * the service, redraws, saves again and restarts blinking if paused; EXPANDED does the same
     * without the save or blinking and stops the spinner. NOT_LOADED falls back to an expansion;
     * for ERROR only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action from the Intent
            String action = intent.getAction();
            if ("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if the service is not playing another playlist
                boolean isPlayingThisPlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    isPlayingThisPlaylist = false;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager returns the playlist through its static slot; with nothing there
                // this broadcast changes nothing.
                Playlist serviceNewPlaylist = Audio144625_PlaylistManager.getCurrentPlaylist();
                if (serviceNewPlaylist != null) {
                    playlist = serviceNewPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0; }

                    updateSeekBar();

                    // If the service is paused on this playlist, blink the time again
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking(); } }
            else if ("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Copy the playlist from the playlist manager
                boolean isPlayingThisPlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    isPlayingThisPlaylist = false;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist serviceNewPlaylist = Audio144625_PlaylistManager.getCurrentPlaylist();
                if (serviceNewPlaylist != null) {
                    playlist = serviceNewPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0; } }
                hideRefreshProgress(); }
            else if (!"com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.meldetec.teloletbusmajulancar.Audio144625.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; a null status is skipped just above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            // Just hide the refresh progress indicator
                            hideRefreshProgress(); break; }
                        default:
                            break; } } } }
        }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        } }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another screen's
     * playback leaves these controls alone. STATE_CHANGED drives buttons, seek bar and blinking
     * and then redraws the rows; POSITION_CHANGED moves the bar and label;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle broadcasts from the audio service
            if (isPlayingThisPlaylist()) {
                if ("com.meldetec.teloletbusmajulancar.broadcast.STATE_CHANGED".equals(action)) {
                    // Get the player state and player type
                    String stateString = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.STATE");
                    intent.getIntExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown STATE extra, so each state broadcast
                    // must carry a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch(state) {
                        // Preparing shows the title, the pause button and a steady time display at
                        // 0:00 before playback begins.
                        case Preparing:

                            // Show the track title
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            // Clear the seek bar
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            // Set the position counter to 0:00
                            setCurrentTimeText("0:00");
                            break;

                        // The title is blanked only when it does not already read no_track, so a
                        // no_track title stays.
                        case Stopped:

                            // Clear the seek bar and the position counter
                            resetSeekBar();

                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Clear the track title
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Playing:
                            // Update the seekbar
                            updateSeekBar();

                            // Update the play/pause button
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // A pause shows the Play button and makes the time display blink until the
                        // next Preparing, Playing or Stopped state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged(); }
                else if ("com.meldetec.teloletbusmajulancar.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the seek bar progress
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.meldetec.teloletbusmajulancar.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        // Update the play progress counter
                        setCurrentTimeText(TimeFormatter.format(progress)); } }
                else if ("com.meldetec.teloletbusmajulancar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update the track title text view
                    String nowPlayingText = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; any other text arriving while the service is
                    // stopped is replaced by an empty title unless the title already reads
                    // no_track.
                    if (nowPlayingText == null || 0 == nowPlayingText.length())
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText); }
                else if (!"com.meldetec.teloletbusmajulancar.broadcast.TRACK_CHANGED".equals(action)
                        && "com.meldetec.teloletbusmajulancar.broadcast.ERROR".equals(action)) {
                    // Show the error
                    String errorMessage = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage); } } } }

    /**
     * Walks the playlist in the background and reconciles cache entries: a cached mark is dropped
     * when caching is off or the file is gone, queued items start downloading when auto-download
     * is on, and PLAYING or STREAMING marks on rows other than the service's current track become
     * STOPPED. The current track, when this playlist is the service's, gets PLAYING, STREAMING or
     * PAUSED from the service. Without a service only the cached marks are checked. isCancelled is
     * tested between rows, and a true result lets onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reaches the playlist and both services
         * only through this reference.
         */
        Audio144625 outerActivity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean maybeCacheContentsChanged = false;
            if (outerActivity.playlist != null && outerActivity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (outerActivity.audioService != null) {
                    boolean isPlaylistServicePlaylist = outerActivity.playlist.isSamePlaylist(outerActivity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // against each row, and isPlaylistServicePlaylist also gates the status writes
                    // for the current track below.
                    AudioItem currentAudioItem = (isPlaylistServicePlaylist ? outerActivity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistLength = outerActivity.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem itemToCheck = outerActivity.playlist.getItem(i);
                        if (itemToCheck != null) {
                            String itemName = itemToCheck.uri;
                            boolean isCurrentTrack = itemToCheck.isSameTrack(currentAudioItem);
                            if (outerActivity.audioCacheService.hasItem(itemName)) {
                                CacheItem cacheItem = outerActivity.audioCacheService.getItem(itemName);
                                if (cacheItem.cached) {
                                    // A downloaded mark is kept only while caching is on and
                                    // the cached file still exists.
                                    boolean itemCanBeCached = cacheEnabled &&
                                            (outerActivity.audioCacheService != null && itemName != null && itemName.length() > 0
                                                    && new File(outerActivity.audioCacheService.getPath(itemName)).exists());
                                    if (!itemCanBeCached) {
                                        outerActivity.audioCacheService.setCached(itemName, false);
                                        maybeCacheContentsChanged = true; } }
                                CacheItem.CacheState itemCacheState = cacheItem.state;
                                // Queued items start downloading when auto-download is on; stream
                                // items and items that are not cacheable are skipped.
                                if (autoDownloadEnabled && itemCacheState == CacheItem.CacheState.QUEUED) {
                                    if (itemToCheck.isCacheable() && !itemToCheck.type.isLiveStream())
                                        outerActivity.audioCacheService.download(itemToCheck.uri, false, false);
                                } else if (itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is kept only on the service's
                                    // current track of this playlist; every other row with such a
                                    // mark is set to STOPPED.
                                    if (!isPlaylistServicePlaylist || !isCurrentTrack) {
                                        outerActivity.audioCacheService.setStatus(itemName, CacheItem.CacheState.STOPPED);
                                        maybeCacheContentsChanged = true; } } }
                            // The current track's status is written whether or not the cache
                            // already has an entry for it.
                            if (isPlaylistServicePlaylist && isCurrentTrack) {
                                if (outerActivity.audioService.isPlaying()) {
                                    if (outerActivity.audioService.isStreaming()) {
                                        outerActivity.audioCacheService.setStatus(itemName, CacheItem.CacheState.STREAMING);
                                        maybeCacheContentsChanged = true;
                                    } else {
                                        outerActivity.audioCacheService.setStatus(itemName, CacheItem.CacheState.PLAYING);
                                        maybeCacheContentsChanged = true; } }
                                else if (outerActivity.audioService.isPaused()) {
                                    outerActivity.audioCacheService.setStatus(itemName, CacheItem.CacheState.PAUSED);
                                    maybeCacheContentsChanged = true; } } }
                    } }
                else {
                    int playlistLength = outerActivity.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem itemToCheck = outerActivity.playlist.getItem(i);
                        if (itemToCheck != null) {
                            String itemName = itemToCheck.uri;
                            if (outerActivity.audioCacheService.hasItem(itemName)) {
                                CacheItem cacheItem = outerActivity.audioCacheService.getItem(itemName);
                                if (cacheItem.cached) {
                                    boolean itemCanBeCached = cacheEnabled &&
                                            (outerActivity.audioCacheService != null && itemName != null && itemName.length() > 0
                                                    && new File(outerActivity.audioCacheService.getPath(itemName)).exists());
                                    if (!itemCanBeCached) {
                                        outerActivity.audioCacheService.setCached(itemName, false);
                                        maybeCacheContentsChanged = true; } } } } } } }
        else { // The cache or playlist is null
            if (outerActivity.playlist != null) {
                AudioCacheService cacheService = outerActivity.audioCacheService; } }
        // Boxed so onPostExecute can read it back from the untyped result.
        return new Boolean(maybeCacheContentsChanged); }

        @Override
        protected final void onPostExecute(Object result) {
            boolean maybeCacheContentsChanged = ((Boolean) result).booleanValue();
            // The list is redrawn only when a change may have happened and the task was not
            // cancelled.
            if (!isCancelled() && maybeCacheContentsChanged) {
                if (outerActivity.recyclerView != null) {
                    RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } }

        @Override
        protected final void onCancelled() { } }

}
