/*
 * Runs a screen for one audio playlist. It builds or loads the track list, shows it in a
 * RecyclerView, and forwards play, pause, stop, skip, seek, shuffle and repeat requests to a bound
 * AudioService, mostly as intents sent with startService. onStart binds the playback service and
 * registers three broadcast receivers, and onStop undoes both, so the seek bar, title and
 * play/pause buttons follow the service only between those two calls. Expandable playlists are
 * loaded, expanded and saved through Audio144628_PlaylistManager, whose broadcasts replace the
 * local playlist and hand it to the service. Shuffle and repeat modes persist in one shared
 * preferences file and are reapplied to both the local and the service playlist. A per-track
 * context menu sets ringtones after permission prompts, shares a track, manages cached downloads,
 * and opens a track info dialog that background tasks fill in.
 */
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
 * The activity is its own click listener for the control buttons. It also serves as both adapter
 * callbacks: PlaylistAdapter reports taps through onTrackSelected and asks for per-row menus
 * through onCreateItemContextMenu, so the adapter never talks to the service directly.
 */
public class Audio144628 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
    private static boolean sFirstLaunch = true;
    /**
     * Set only in playbackConnection.onServiceConnected and cleared in onDestroy. Binding
     * completes asynchronously after onStart, so nearly every method checks this for null and
     * quietly does nothing until the service is available.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection when that connection is bound. While it is null, the download and
     * delete menu actions fall back to sending intents to AudioCacheService, and cancel and rewind
     * skip their cache step.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each view field is found lazily by the setter that uses it. onStop clears titleView and
     * seekBar so they are looked up again. updateProgressUi copies the service's now-playing text
     * into the title only while titleView is still null.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Starting colour for play, pause, skip and text views until applyThemeColors replaces it.
     * That happens from the toolbar theme in onCreate and from the swatch in onToolbarSwatchReady.
     * tintColor starts with the same value and is used for inactive shuffle and repeat indicators.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Reused by showToast. Each new shuffle or repeat message updates and reshows this one Toast
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * Last text written through setTrackTitle. It is saved in onSaveInstanceState and restored in
     * onCreate, and the receiver compares it with the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item, that is, when needRefresh was
     * true. While it is null, showRefreshProgress can only record the request in
     * refreshProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * serviceBinding marks a bind request in flight, so onStart does not issue a second
     * bindService before onServiceConnected. onStop unbinds when either flag is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private boolean blinkVisible = false;
    /**
     * Stays -1 until onCreate reads the theme index from AppDefaults. The share text fallback uses
     * it to look up the app name.
     */
    int themeIndex = -1;
    /**
     * The local playlist. onServiceConnected may swap it for the service's own instance when both
     * describe the same playlist, and the playlist manager broadcasts replace it after loading or
     * expanding.
     */
    private Playlist playlist;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an always-visible action or
     * removed from the menu.
     */
    private boolean showShareOption = true;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu shows the spinner once the item is found. The flag survives recreation
     * through the saved state key StartProgressWhenActionReady.
     */
    private boolean refreshProgressPending;
    /**
     * Keeps the refresh menu item. It is set for expandable playlists in onCreate and saved across
     * recreation as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    private boolean playlistExpandable;
    /**
     * When true, the first moment a playlist and a bound service are both present, track 0 is
     * played. That moment is either onServiceConnected or refreshList, and both clear the flag
     * afterwards. onCreate sets it to false.
     */
    private boolean autoPlayPending;
    private int displayRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track info dialog (id 2) is up. onPrepareDialog fills that dialog only when
     * this is set. The OK and cancel handlers clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose track info is being fetched and the AsyncTask doing the fetch. Cancelling the
     * progress dialog or destroying the activity cancels the task. showTrackInfo clears both
     * fields when a result arrives.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    /**
     * Text for the track info dialog, written by prepareTrackInfo and read by onPrepareDialog case
     * 2. A null or empty value hides that section's heading, line and text. All six fields are
     * saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A URL compared against the one about to be fetched in isDifferentFromLastBad. When they
     * match, the live stream page fetch is skipped and empty stream info is shown instead. Being
     * volatile, a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track info dialog. It is read from the live view in
     * onSaveInstanceState, reset to 0 for each new info result, and reapplied after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * Menu group (1 to 3) and track position kept across the permission prompts, where -1 means
     * nothing is pending. Each outcome of the prompt chain resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    private CacheSyncListener cacheSyncTask;
    private CacheRefreshTask cacheTask;
    private boolean cacheServiceBound;

    /**
     * Created without a Looper argument, so it posts to the thread that constructs the activity,
     * which for Android activities is the main thread. Task callbacks therefore use it to reach
     * the views.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the playback service once binding completes. It then syncs the seek bar, the blink
     * state and the playlist that the service holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be this app's ServiceBinder. The service instance is taken
            // from its serviceRef field.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Runs only after audioService is assigned, because updateProgressUi enables the seek
            // bar only when the service is playing this playlist.
            updateProgressUi();
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlink();
            // Hand-over rules. If the service has no playlist or an empty one, it receives ours
            // and does not auto-start. If the service already holds the same playlist, we adopt
            // the service's instance so both sides share index and state. If it holds a different
            // playlist, the service is left as it is.
            if(playlist != null && audioService != null)
            {
                Playlist pl = audioService.getPlaylist();
                if(pl == null || pl.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    if(playlist.isSamePlaylist(pl))
                    {
                        // After this swap, index changes made by the service show up in the list,
                        // because the adapter is pointed at the same object.
                        playlist = pl;
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }
                }
                // Deferred auto-play waits for this point, because playTrackAt does nothing until
                // audioService is non-null.
                if(autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Repaints the shuffle and repeat indicators from the stored preferences now that the
            // service is known.
            refreshPlaybackModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. The audioService reference stays until onDestroy, so null
            // checks on it still pass after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * When bound, loads the cache index file named Audio144628_cache.dat into the cache service as
     * soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio144628_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The cache sync listener is dropped along with the connection.
            cacheSyncTask = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, so the elapsed time blinks
     * while playback is paused. stopBlink stops the controller and forces the view back to
     * VISIBLE.
     */
    private BlinkController blinkRunnable = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                // blinkVisible starts false, so the first run hides the time view and then sets
                // the flag to true for the next run, which shows it again.
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and elapsed time in step with the service. After each update it posts
     * itself again 1000 ms later for as long as the service reports isPlaying, so the chain ends
     * on its own when playback stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Ends the chain when the service is gone or when onStop has cleared seekBar. Without
            // this check the next run would dereference a null field.
            if(audioService == null) return;
            if(seekBar == null) return;
            int position = audioService.getPosition();
            // A position of -1 means the service has no position yet. The bar still receives -1,
            // which ProgressBar clamps to its minimum, and the text shows "0:00".
            if(position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class builds the content view through setContentView(), so the findViewById
        // lookups below depend on R.layout.audio_main having been set.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio144628_activity_title);
        // The control bar is inflated from a ViewStub. Passing View.NO_ID as the inflated id
        // leaves the inflated root with the id given in its own layout file.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View control = viewStub.inflate();
            if (control == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Looked up only when still null, because updatePlayPauseButtons may have cached the
        // buttons already. Every control button routes its clicks to onClick.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);
        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler. Fixed size lets the RecyclerView skip relayout when only item
        // content changes.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1)
            themeIndex = AppDefaults.getThemeIndex(this);
        boolean gettingTrackInfo = false;
        // Restores the state written by onSaveInstanceState. The key strings here, including
        // LastBad7Html, must match the ones used there exactly. A saved pending item means a track
        // info fetch was under way, and that affects the playlist age limit below.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        // If the playlist manager is idle, the playlist is set up now. An expandable playlist is
        // loaded from the saved JSON with an age limit, and a plain one is built straight from the
        // resource arrays. If the manager is busy, its broadcasts will deliver the playlist later.
        if (!Audio144628_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio144628_track_types, R.array.Audio144628_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // While track info is showing or being fetched, accept a saved playlist of any age;
                // otherwise accept one up to a day old.
                long maxAgeMillis = showingTrackInfo || gettingTrackInfo? 0L : 24L * 60 * 60 * 1000;
        		// Worked number: 24 * 60 * 60 * 1000 = 86,400,000 ms, the same one-day limit that
        		// onRestart passes as a literal.
        		loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built in memory from parallel resource arrays
                // (files, titles, descriptions, types). It takes the stored shuffle and repeat
                // modes, and ownerClassName records this activity's class name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio144628/playlist_607783_417767_144628";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio144628_track_files, R.array.Audio144628_track_titles,
                	R.array.Audio144628_track_descriptions, R.array.Audio144628_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
            	// Installs the adapter right away, because no manager broadcast will arrive for a
            	// playlist built this way.
            	refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed. After recreation, the saved
            // playlistExpandable and needRefresh values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio144628_track_types, R.array.Audio144628_track_files);
                needRefresh = playlistExpandable;
            }
            // If an expansion is already running, the spinner is requested. It is deferred through
            // refreshProgressPending until the menu exists.
            if (Audio144628_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors take the icon colour from the toolbar theme, because
        // no swatch colour is known yet.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Play does nothing until the service is bound. It first hands the local playlist to the
        // service with a zero resume position, then asks it to play the current index, or 0 when
        // there is no playlist, with player type 0.
        if(view == null) return;
        int id = view.getId();
        if(id == R.id.play)
        {
            if(audioService == null)
                return;
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = 0;
            if(playlist != null)
                index = playlist.getCurrentIndex();
            intent.putExtra("com.meldetec.teloletbusmajulancar.extra.TRACK_INDEX", index);
            intent.putExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
            startService(intent);
        }
        else if(id == R.id.pause)
        {
            if(audioService == null)
                return;
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if(id == R.id.stop)
        {
            if(audioService == null) return;
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if(id == R.id.prev)
        {
            // When the service is playing this playlist, Previous and Next are sent to the
            // service. Otherwise only the local current index moves and the list is redrawn,
            // without starting playback.
            if(isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, not the playlist field. SEQUENTIAL turns shuffle
            // on, and any other stored value turns it off. Each direction shows its own toast.
            Playlist.ShuffleMode order = loadShuffleMode();
            if(order == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Each click moves the repeat mode one step round the cycle OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF. For example, a stored OFF becomes ONE_TRACK with the
            // "repeating current song" toast.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch(repeatMode)
            {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            default:
                break;
            // Share text priority: first the service's now-playing text plus a shareable URI when
            // the service has a track, then the local current item through buildListeningText, and
            // finally a "listening to" line naming the app.
            case R.id.share:
                String shareText = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String audioTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing. It is skipped so the URI or
                    // the app name fallback is used instead.
                    if(audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasShareableUri())
                    {
                        // Example: now-playing text "Song" and a shareable URI u give the
                        // listening_to text for "Song", then a space, then u. With no usable title
                        // the text is just u.
                        if(shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if(playlist != null)
                {
                    if(playlist.getCurrentIndex() != -1)
                    {
                        shareText = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list scroll position and player state first, because expanding
                // replaces the playlist and refreshList scrolls back to the saved listIndex.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // handled stays false for the two shuffle items, so super.onOptionsItemSelected also
            // receives them after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Each repeat item applies only when a playlist exists. Otherwise the item falls
            // through to super.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // Items this method did not handle are passed to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // A kept share item is pinned as an always-visible action with the share icon. When
        // sharing is off, the item is removed.
        if(showShareOption)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Its reference is stored so
        // showRefreshProgress can swap in a spinner, and a spinner requested earlier is shown now.
        if(needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshProgressPending)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Both submenus reflect the stored modes rather than the playlist fields. Any repeat mode
        // other than ALL_TRACKS or ONE_TRACK checks the "off" item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                Playlist.ShuffleMode order = loadShuffleMode();
                int checkedItemId = order == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(checkedItemId);
                if(item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    default:
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(checkedItemId);
                if(item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context items encode the track position in the item id and the action in the group id,
        // as added by onCreateItemContextMenu. An id of -1 carries no position and goes to the
        // base class.
        boolean result = true;
        int id = item.getItemId();
        if(id == -1) {
            result = super.onContextItemSelected(item);
        } else
        switch(item.getGroupId())
        {
            default:
                result = super.onContextItemSelected(item);
                break;
            // Groups 1 to 3 (ringtone, notification, alarm) need two permissions. Without
            // write-settings access, the settings prompt goes first, and onActivityResult with
            // request code 50 then continues with the storage permission step.
            case 1:
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(1, id);
                    } else
                    {
                        requestSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(2, id);
                    } else
                    {
                        requestSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(3, id);
                    } else
                    {
                        requestSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                if(shareEnabled)
                {
                    Intent intent = null;
                    if(playlist != null)
                    {
                        // Shares one row's track. When buildListeningText has nothing to say, the
                        // app name fallback is used, the same as in the options menu.
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null)
                        {
                            String shareText = buildListeningText(audioItem);
                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, themeIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
            {
                // Stores the row's item and shows progress dialog 3. onPrepareDialog for that id
                // starts the info fetch, and showTrackInfo later replaces the dialog with the
                // result.
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11:
            {
                // Live streams and non-cacheable items are skipped. Group 11 passes true where
                // group 12 passes false, both in the last argument of the direct download call and
                // in the AUTOPLAY extra of the intent fallback.
                if(playlist == null) break;
                AudioItem audioItem = playlist.getItem(id);
                if(audioItem == null) break;
                if(!audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                if(audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true);
                } else {
                    Intent intent = new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            }
            case 12:
            {
                if(playlist == null) break;
                AudioItem audioItem = playlist.getItem(id);
                if(audioItem == null) break;
                if(!audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                if(audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, false);
                } else {
                    Intent intent = new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the bound cache service, because there is no intent fallback
                // for this action.
                if(playlist == null) break;
                if(audioCacheService == null) break;
                AudioItem audioItem = playlist.getItem(id);
                if(audioItem == null) break;
                audioCacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Groups 14 and 15 both start playback of the row's track.
            case 14:
                playTrackAt(id);
                break;
            case 15:
                playTrackAt(id);
                break;
            case 16:
            {
                // Pause (16) and stop (17) act only when the row is the current track of the same
                // playlist the service holds. Menus opened on other rows change nothing.
                if(audioService != null && playlist != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean isActivePlayerTrack = playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(id);
                    if(isActivePlayerTrack)
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17:
            {
                if(audioService != null && playlist != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean isActivePlayerTrack = playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(id);
                    if(isActivePlayerTrack)
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18:
            {
                // Rewind resets the service position to 0 when the row is the active track. It
                // also resets the stored cache progress for the row's URI whenever the cache
                // service is bound, and redraws the list if either step ran.
                boolean isUpdated = false;
                if(audioService != null && playlist != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean isActivePlayerTrack = playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(id);
                    if(isActivePlayerTrack)
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        isUpdated = true;
                    }
                    if(audioCacheService != null) {
                        isUpdated = true;
                        audioCacheService.setProgress(playlist.getItemUri(id), 0);
                    }
                    if(isUpdated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19:
            {
                // Deletes the cached copy, either directly or through a DELETE intent when the
                // cache service is not bound.
                if(playlist == null) break;
                AudioItem audioItem = playlist.getItem(id);
                if(audioItem == null) break;
                if(audioCacheService != null) {
                    audioCacheService.deleteCache(audioItem.uri);
                } else {
                    Intent intent = new Intent("com.meldetec.teloletbusmajulancar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meldetec.teloletbusmajulancar.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                break;
            }
        }
        return result;
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if(position >= 0)
            playTrackAt(position);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Menu entries are added only for valid indices. Every entry uses the row position as its
        // item id so onContextItemSelected can find the track. The ringtone entry also requires a
        // phone, which hasPhoneService checks.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch(dialogId)
        {
            default:
                return super.onCreateDialog(dialogId);

            // Dialog 2 shows track info. Its inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it each time it is shown. Both OK and cancel clear
            // showingTrackInfo so it is not reopened after recreation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the pending
                // fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if(pendingTrackTask != null)
                        {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch(dialogId)
        {
            default:
                break;

            // The fetch starts here rather than in the menu handler, so every time the dialog is
            // shown, including after recreation with a restored pendingTrackItem, a new task runs.
            case 3:
                if(pendingTrackItem != null)
                {
                    final AudioItem audioItem = pendingTrackItem;
                    // Live streams fetch a page from the stream URL unless that URL equals
                    // lastBadHtml. In that case the empty StreamInfo is shown right away.
                    if(audioItem.type.isLiveStream())
                    {
                        String audioUrl = audioItem.uri;
                        boolean mustFetch = isDifferentFromLastBad(audioUrl);
                        if(mustFetch)
                        {
                            pendingTrackItem = audioItem;
                            HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio144628_TrackInfoDownloadCallback(this, audioItem));
                            pendingTrackTask = htmlTask;
                            htmlTask.execute(new String[] {
                                    audioUrl
                            });
                        } else
                        {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else
                    {
                        pendingTrackItem = audioItem;
                        TrackInfoListener callback = new Audio144628_TrackInfoReadyListener(this, audioItem);
                        // Bundled assets are read through an asset file descriptor. The playlist
                        // folder is used as a path prefix, so folder "music" and uri "a.mp3" open
                        // "music/a.mp3". Other items are probed through StreamInfoTask on their
                        // URI.
                        if(audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTrackTask = assetTask;
                            try
                            {
                                String audioUrl = audioItem.uri;
                                String audioFolder = playlist.folder;
                                if(audioFolder != null && !"".equals(audioFolder))
                                    audioUrl = audioFolder + "/" + audioUrl;
                                AssetFileDescriptor afd = getAssets().openFd(audioUrl);
                                assetTask.execute(new AssetFileDescriptor[] {
                                        afd
                                });
                            }
                            catch(IOException e)
                            {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a fallback runnable is posted instead of leaving the
                                // progress dialog waiting.
                                e.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if(handler != null)
                                    handler.post(new Audio144628_TrackInfoFallback(this, audioItem));
                            }
                        } else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTrackTask = streamTask;
                            streamTask.execute(new String[] {
                                    audioItem.uri
                            });
                        }
                    }
                } else
                {
                    // No pending item, for example after a cancel, so an error runnable is posted
                    // in place of a fetch.
                    if(handler != null)
                        handler.post(new Audio144628_TrackInfoErrorRunnable(this));
                }
                break;

            case 2:
                // Fills dialog 2 only while it is meant to be showing. The title falls back to
                // track_has_no_title. Each of the other five sections shows its heading, divider
                // and text only when its field is non-empty, and is GONE otherwise.
                if(!showingTrackInfo || trackInfoView == null)
                    return;
                TextView infoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                int visibility;
                if(infoTitleView != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        infoTitleView.setText(trackInfoTitle);
                    } else
                    {
                        infoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visibility = View.VISIBLE;
                    if(headingView != null) {
                        headingView.setVisibility(visibility);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(visibility);
                    }
                } else
                {
                    visibility = View.GONE;
                    if(headingView != null)
                        headingView.setVisibility(visibility);
                    if(lineView != null)
                        lineView.setVisibility(visibility);
                    if(textView != null)
                        textView.setVisibility(visibility);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visibility = View.VISIBLE;
                    if(headingView != null) {
                        headingView.setVisibility(visibility);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(visibility);
                    }
                } else
                {
                    visibility = View.GONE;
                    if(headingView != null)
                        headingView.setVisibility(visibility);
                    if(lineView != null)
                        lineView.setVisibility(visibility);
                    if(textView != null)
                        textView.setVisibility(visibility);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    visibility = View.VISIBLE;
                    if(headingView != null) {
                        headingView.setVisibility(visibility);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(visibility);
                    }
                } else
                {
                    visibility = View.GONE;
                    if(headingView != null)
                        headingView.setVisibility(visibility);
                    if(lineView != null)
                        lineView.setVisibility(visibility);
                    if(textView != null)
                        textView.setVisibility(visibility);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visibility = View.VISIBLE;
                    if(headingView != null) {
                        headingView.setVisibility(visibility);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(visibility);
                    }
                } else
                {
                    visibility = View.GONE;
                    if(headingView != null)
                        headingView.setVisibility(visibility);
                    if(lineView != null)
                        lineView.setVisibility(visibility);
                    if(textView != null)
                        textView.setVisibility(visibility);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visibility = View.VISIBLE;
                    if(headingView != null) {
                        headingView.setVisibility(visibility);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(visibility);
                        // Posting the scroll defers it until the new description has been laid
                        // out, so the saved offset trackInfoScrollY is not clipped.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        	scrollView.post(new Runnable() {
                        		@Override
                        		public final void run() {
                        			scrollView.scrollTo(0, trackInfoScrollY);
                        		}
                        	});
                    }
                } else
                {
                    visibility = View.GONE;
                    if(headingView != null)
                        headingView.setVisibility(visibility);
                    if(lineView != null)
                        lineView.setVisibility(visibility);
                    if(textView != null)
                        textView.setVisibility(visibility);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the system write-settings screen opened by requestSettingsPermission.
        // If access was granted and a request is still pending, the chain continues to the storage
        // permission. Otherwise the pending request is dropped.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackPosition != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackPosition);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops any running track info task and drops the service reference. Unbinding already
        // happened in onStop.
        if(pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list scroll position and player state each time the screen leaves the
        // foreground, so refreshList can scroll back later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                // The grant is applied to the track position kept in pendingTrackPosition. Group
                // 3 maps to type 4, the alarm sound.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handled by super, so a later grant cannot
        // act on a stale track.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed by the manager status.
        // EXPANDED triggers a fresh expansion, SAVED reloads the file with the one-day limit
        // (86,400,000 ms), and any other status does nothing.
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio144628_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys here must match those read in onCreate. The scroll offset is read from the live
        // dialog only while it is showing. Otherwise the key is omitted and onCreate falls back to
        // 0.
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is re-read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start. Because the connection may finish later, serviceBinding blocks a
        // second bind until onStop clears it.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.meldetec.teloletbusmajulancar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE makes binding also create the service if needed.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start registers exactly one instance of each.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.broadcast.STATE_CHANGED");
            filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldetec.teloletbusmajulancar.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldetec.teloletbusmajulancar.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service may be bound. With a null audioService it just disables the seek
        // bar, and onServiceConnected calls it again.
        updateProgressUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if(playlistExpandable && !Audio144628_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a bind is either complete or still pending, because both were started with
        // playbackConnection.
        if(serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these makes the next updateProgressUi and setTrackTitle look the views up
        // again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int colorValue, int textColorValue)
    {
        // A colour value of -1 means the swatch has no colour, so the control bar keeps its
        // background. The text colour is passed through, and -1 there makes applyThemeColors use
        // the toolbar theme.
        if(colorValue != -1)
        {
            toolbarColor = colorValue;
            LinearLayout controlsLayout = ((LinearLayout)findViewById(R.id.music_controls));
            if(controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColorValue);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this playlist, so status
            // from another screen's playlist never changes this UI.
            if(isPlayingThisPlaylist())
            {
                RecyclerView.Adapter adapter;
                if("com.meldetec.teloletbusmajulancar.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.STATE");
                    intent.getIntExtra("com.meldetec.teloletbusmajulancar.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant, because
                    // valueOf throws on null or any unknown name.
                    switch(AudioService.PlaybackState.valueOf(stateName))
                    {
                        case Playing:
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        // A stop resets the time and shows Play. The title is blanked unless it
                        // already reads no_track.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        case Preparing:
                            // Preparing shows the new title and the Pause button at once and
                            // zeroes the time display before the track starts.
                            if(audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row's playing marker
                    // follows the service.
                    adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                if("com.meldetec.teloletbusmajulancar.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // A missing SEEK_POSITION extra defaults to 0.
                        int pos = intent.getIntExtra("com.meldetec.teloletbusmajulancar.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else
                if("com.meldetec.teloletbusmajulancar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped and the title
                    // shows something other than no_track, the incoming text is replaced by "" so
                    // a stopped player shows a blank title.
                    if(nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else
                    if(audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if(state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else
                if("com.meldetec.teloletbusmajulancar.broadcast.TRACK_CHANGED".equals(action));
                else
                if("com.meldetec.teloletbusmajulancar.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            if("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.meldetec.teloletbusmajulancar.SetRingtoneService.ERROR".equals(action)) {
            }
        }

        public SetRingtoneReceiver()
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            if("com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the local playlist is replaced, so the check compares the
                // service's playlist with the previous local one. A service with no playlist also
                // counts as a match.
                boolean handOverToService = audioService != null
                &&    (audioService.getPlaylist() == null
                ||    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode order = loadShuffleMode();
                Playlist pl = Audio144628_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    // The loaded playlist takes the stored modes and the service's current
                    // position. It is then shown, its indicators are repainted, and it is saved
                    // back through the manager.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    restorePlaylistPosition(playlist);
                    refreshList();
                    refreshPlaybackModes();
                    savePlaylist();
                    if (handOverToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateProgressUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }
            else if("com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action))
            {
                // If no saved playlist was accepted, for example because it was older than the age
                // limit, the playlist is rebuilt by expanding.
                expandPlaylist();
            }
            else if("com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
            equals(action))
            {
                boolean handOverToService = audioService != null
                &&	(audioService.getPlaylist() == null
                ||	audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode order = loadShuffleMode();
                Playlist pl = Audio144628_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    // Handled like a load, but not saved here, because expandPlaylist already
                    // asked the manager to save after expanding. The spinner is hidden even when
                    // no playlist came back.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    restorePlaylistPosition(playlist);
                    refreshList();
                    refreshPlaybackModes();
                    if (handOverToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if("com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.PLAYLIST_SAVED"
            .equals(action))
            {
            }
            else if("com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.STATUS"
            );
                if(statusName != null)
                {
                    // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes
                    // anything, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
        }

        public AudioCacheServiceReceiver()
        {
        }
    }

    private String buildListeningText(AudioItem item)
    {
        String text;
        // Example: title "Song", no artist, album "Best" and year "2001" give "Song (Best, 2001)",
        // then a space and the URI when it is shareable. Without a title the text is only the URI,
        // or empty when there is no URI.
        if(item != null)
        {
            text = item.title;
            if(text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = text + " (";
                    if(hasArtist)
                    {
                        details = details + artist;
                        if(hasAlbum)
                            details = details + ", " + album;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    else if(hasAlbum)
                    {
                        details = details + album;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    else if(hasYear)
                    {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if(item.hasShareableUri())
                {
                    if(text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if(url != null && url.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        }
        else
        {
            text = "";
        }
        // Empty text stays empty, so the caller can name the default source instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void requestStoragePermission(int requestCode, int itemIndex)
    {
        // pendingTrackPosition holds the track position and pendingRequestCode holds the menu
        // group (1, 2 or 3). Both are set before any prompt so the result callbacks know what to
        // apply.
        pendingRequestCode = requestCode;
        pendingTrackPosition = itemIndex;
        // If storage permission is already granted, the ringtone is set right away and the pending
        // state is cleared. If not, a rationale dialog or the system prompt comes first, and
        // onRequestPermissionsResult finishes the job.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when
                                        // the button is pressed, so the result maps back to the
                                        // right ringtone type.
                                        ActivityCompat.requestPermissions(Audio144628.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else
        {
            switch(requestCode)
            {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to read Audio144628_playlist.json if it is no older than maxAgeMillis.
        // The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast at
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.action.LOAD", null,
                this, Audio144628_PlaylistManager.class);
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144628_playlist.json");
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Fills the track info fields shown by the track info dialog.
    private void prepareTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        // The check is by identity against the shared empty instance. Example: item "Radio" with
        // stream title "News" gives "Radio", two line separators, then "News". A non-zero
        // serverStatus reads as online, and the listener and bitrate lines follow.
        if(streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if(streamInfo.getStreamTitle().length() > 0)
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
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so only the title, stream status and
        // description sections can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // The pending fields are cleared on the calling thread. The dialog swap is posted, so the
        // progress dialog is removed and the info dialog shown on the UI thread, with the scroll
        // reset to the top.
        pendingTrackTask = null;
        pendingTrackItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    prepareTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode order)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            // An active shuffle keeps the current drawable and takes the full icon colour.
            // SEQUENTIAL and any other mode reset the drawable and use the muted tintColor.
            switch(order)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode order, String message)
    {
        if(playlist != null)
        {
            // The local playlist is shuffled whenever shuffle is turned on. The service copy is
            // shuffled only when its order differs from the local one, or when there is no local
            // playlist.
            playlist.shuffleMode = order;
            if(order == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = order;
            if(order == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(order);
        // commit writes synchronously to the same file that loadShuffleMode reads, so the next
        // click sees the new mode.
        SharedPreferences sharedPreferences = getSharedPreferences("com.meldetec.teloletbusmajulancar.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null)
        {
            // ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with
            // iconColor, and OFF or any other mode uses tintColor.
            switch(repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode is applied to the service, the local playlist, the indicator and the
        // preferences. The toast is shown only for a non-empty message, which the menu path never
        // passes.
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.meldetec.teloletbusmajulancar.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the `which` argument. The
        // cancel listener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playing and the service holds this playlist. Exactly one of the
        // two buttons is visible at a time.
        boolean showPause = playing && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isFileCached(String url)
    {
        // Counts as cached only if the cache service is bound, the URL is non-empty, and a file
        // exists at the cache path for that URL.
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getPath(url)).exists();
    }

    private boolean isDifferentFromLastBad(String url)
    {
        // A null URL returns false, so onPrepareDialog shows empty stream info instead of
        // fetching.
        return url != null && !url.equals(lastBadHtml);
    }

    private void requestSettingsPermission(int requestCode, int itemIndex)
    {
        // Stored first so onActivityResult can continue the same request after the system
        // write-settings screen returns with code 50.
        pendingRequestCode = requestCode;
        pendingTrackPosition = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Opens the write-settings page for this app's package. The result
                                // comes back through onActivityResult.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.meldetec.teloletbusmajulancar"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    // Keeps the current track position when the service already holds a copy of this playlist.
    private void restorePlaylistPosition(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // When the service playlist equals the local one, the position search is skipped.
                // When it belongs to a different playlist than the new one, the method returns
                // before setPlaylist, so the service keeps its own.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's own index is trusted only if it points at the item the service
                    // is actually playing. Otherwise the item is searched for, first by equality
                    // and then by URI. Example: the service plays a track whose URI sits at index
                    // 5 of the new list, so the new current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state into the new playlist whenever the service
                // holds any playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            // The Toast is made once with empty text, and later calls just change the text and
            // show it again.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color)
    {
        // With -1 the icon colour comes from the primary text colour of the toolbar theme.
        // tintColor is the theme's secondary text colour derived from iconColor, or equals
        // iconColor when no toolbar theme is set.
        if(color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0)
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
        }
        else
        {
            iconColor = color;
        }
        tintColor = iconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0)
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), iconColor);
        // iconColor goes to play, pause, skip and all text. tintColor goes to shuffle and repeat,
        // and the indicator methods may override those two later for active modes.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setTextColor(iconColor);
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setTextColor(iconColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if(timeTotalView != null)
            timeTotalView.setTextColor(iconColor);
    }

    private void setRingtone(int itemIndex, int ringtoneType)
    {
        // Checks run in this order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and, for the ringtone type only, a phone. Each failed check shows a
        // toast. When all pass, SetRingtoneService receives the item, the folder and the type.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item;
                if(playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                else
                    item = null;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void playTrackAt(int index)
    {
        // The local index moves even when playback cannot start. Playback needs a row at this
        // index in the adapter and a bound service.
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meldetec.teloletbusmajulancar.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateProgressUi replace the title with the service's
            // now-playing text.
            titleView = null;
            // Without a binding yet, the play intent itself is used to bind.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateProgressUi();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Only the three RingtoneManager types used in this screen have names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch(ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio144628_PlaylistManager.class);
        // The playlist built from the same path, modes and owner is set as the manager's current
        // playlist before the EXPAND intent starts. The extras pass the resource array ids and ask
        // the manager to save to the JSON file afterwards.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio144628/playlist_607783_417767_144628";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio144628_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144628_track_files);
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144628_track_titles);
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144628_track_descriptions);
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144628_track_types);
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144628_playlist.json");
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, the spinner is deferred through refreshProgressPending.
        showRefreshProgress();
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so the text survives to
        // onSaveInstanceState.
        statusText = text;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    private void refreshList()
    {
        if(recyclerView != null)
        {
            // The adapter is created once. Later calls only point it at the current playlist,
            // keeping the RecyclerView's adapter instance.
            if(recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio144628));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Scrolls to the first fully visible row saved by savePlaybackState, or to 0 when
            // nothing was saved.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if(autoPlayPending && playlist != null && audioService != null)
            {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !isActivePlaylist). Auto-play starts
                // track 0 when the service is stopped, or when it is paused on another playlist. A
                // pause on this playlist is left alone.
                if(audioService.isStopped() || audioService.isPaused() && !isActivePlaylist)
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.meldetec.teloletbusmajulancar.AudioActivity", Context.MODE_PRIVATE);
        // valueOf never returns null, so the fallback chain below runs only without a preferences
        // object. A missing key gives OFF, and a stored string that is not a RepeatMode name
        // throws.
        if(sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode order = null;
        // The stored text must be a ShuffleMode name. A missing key gives SEQUENTIAL.
        SharedPreferences sharedPreferences = getSharedPreferences("com.meldetec.teloletbusmajulancar.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
            order = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(order == null)
        {
            if(playlist != null)
                order = playlist.shuffleMode;
            else if(audioService != null)
                order = audioService.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // NO_POSITION, meaning no fully visible row, is saved as 0. The player state and
            // current index are written only when a playlist exists.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both sides exist and the service's playlist is the same playlist as ours
        // by isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no write-settings check, so access counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is counted as having a phone. Only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress()
    {
        // Shows the spinner as the refresh item's action view, or records the request until
        // onCreateOptionsMenu finds the item.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        }
        else
        {
            refreshProgressPending = true;
        }
    }

    private void stopBlink()
    {
        // Does nothing before currentTimeView has been looked up, so the blink controller is not
        // stopped in that case.
        if(blinkRunnable != null && currentTimeView != null)
        {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        // The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu
        // will not show a stale spinner.
        refreshProgressPending = false;
    }

    private void updateProgressUi()
    {
        // Looked up again on every call. When the service is playing this playlist and has a
        // track, the bar's maximum becomes the duration, the current time is shown, and
        // progressRunnable is scheduled if playing. Otherwise the bar is disabled.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if(titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 is shown as "0:00". The same value was already used as the
                    // bar maximum above.
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek the service, and only when it is playing
                        // this playlist. The elapsed time text follows the drag in every case.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetProgress()
    {
        // Zeroes both the bar and the elapsed time text, looking the bar up if onStop had cleared
        // it.
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.meldetec.teloletbusmajulancar.Audio144628.PlaylistManager.action.SAVE", null,
                this, Audio144628_PlaylistManager.class);
        // The manager's current playlist is set before the SAVE intent starts, so the manager
        // writes this playlist to Audio144628_playlist.json.
        intent.putExtra("com.meldetec.teloletbusmajulancar.PlaylistManager.extra.FILENAME", "Audio144628_playlist.json");
        Audio144628_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink()
    {
        if(blinkRunnable != null)
            blinkRunnable.start();
    }

    private void refreshPlaybackModes()
    {
        // Both indicators are taken from the stored preferences, not from the playlist fields.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * doInBackground dereferences this field, so it must be assigned before execute.
         */
        Audio144628 activity;

        @Override
        protected final Object doInBackground(Object args[])
        {
            boolean isUpdated = false;
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if(isActivePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // With another playlist active, an empty item stands in as "current", so
                        // no row matches and every playing status counts as stale.
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    for(int i = 0; i < itemCount; i++) {
                        if(isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String audioUrl = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            boolean hasItem = activity.audioCacheService.hasItem(audioUrl);
                            if(hasItem) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                                if(cacheItem.cached) {
                                    boolean keepCached = cacheEnabled && activity.isFileCached(audioUrl);
                                    if(!keepCached) {
                                        activity.audioCacheService.setCached(audioUrl, false);
                                        isUpdated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // The stop branch is reached only when the item was not handled as
                                // an auto-download of a QUEUED entry.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false, false);
                                } else {
                                    if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if(!isActivePlaylist || !isCurrentItem) {
                                            activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                            isUpdated = true;
                                        }
                                    }
                                }
                            }
                            // Runs after the stale-status step, so the current track ends with
                            // STREAMING, PLAYING or PAUSED, even if it had just been marked
                            // STOPPED.
                            if(isActivePlaylist && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                        isUpdated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                        isUpdated = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    isUpdated = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a service only the cached flags are checked. Playback statuses are
                    // left as they are.
                    int itemCount = activity.playlist.size();
                    for(int i = 0; i < itemCount; i++) {
                        if(isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String audioUrl = item.uri;
                            boolean hasItem = activity.audioCacheService.hasItem(audioUrl);
                            if(hasItem) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                                if(cacheItem.cached) {
                                    boolean keepCached = cacheEnabled && activity.isFileCached(audioUrl);
                                    if(!keepCached) {
                                        activity.audioCacheService.setCached(audioUrl, false);
                                        isUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(isUpdated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            // onPostExecute runs on the UI thread. The list is redrawn only if some record changed
            // and the task was not cancelled.
            if(!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        public CacheRefreshTask()
        {
        }
    }

}
