/*
 * Background playback of a shared Playlist. Components bind to reach the instance and hand it a
 * playlist, then drive it with PLAY, PAUSE, STOP, PREVIOUS or NEXT start intents. Each track gets
 * a new MediaPlayer that is prepared asynchronously; the MediaPlayer callbacks start it, advance
 * when it completes and turn errors into a stopped state. Every state change is copied into
 * playlist.playerState and broadcast within the package, together with track, text, position and
 * error events.
 */
package com.meldetec.teloletbusmajulancar;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the players' playlists; bound and started by the seven audio players.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Preparing lasts from startItem until onPrepared; only Playing and Paused have a player that
	 * can be queried.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.meldetec.teloletbusmajulancar.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

	/** Offset in ms at which the next track starts; cleared once used. */
	public int resumePosition;

	/**
	 * Null when nothing is loaded. releasePlayer frees it before each new track, so at most one
	 * MediaPlayer exists at a time.
	 */
	private MediaPlayer player;

	private Playlist playlist;

	/**
	 * Used only while no playlist is set; once one is set, the repeat mode lives in the playlist.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	private boolean autoStart;

	/**
	 * Sent with every STATE_CHANGED broadcast. It is taken from the last bind or start intent that
	 * carried the extra and is kept otherwise.
	 */
	private int playerType;

	// Read from the players' cache tasks on a worker thread.
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile AudioItem currentItem;
	private volatile boolean streaming;

	@Override
	public IBinder onBind(Intent intent) {
		// The type is replaced on every bind, so the broadcasts carry the type of the last player
		// that bound or started the service.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an intent without an action does nothing. START_NOT_STICKY tells the
		// system not to recreate the service after it is killed.
		if (intent == null || intent.getAction() == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			// Without a TRACK_INDEX extra the playlist's current index is played, or 0 when there
			// is no playlist.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0));
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// At the first track without repeat-all the cursor stays and that track starts again.
				playlist.previous();
				startItem(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			next(Playlist.AdvanceReason.MANUAL);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the MediaPlayer so that it does not outlive the service.
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** Only false is ever passed: neither setPlaylist nor binding starts playback by itself. */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** The live instance the players share, not a copy. */
	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the list without touching playback, so a track from elsewhere keeps playing. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Preparing does not count, because querying a MediaPlayer for duration or position before it
	 * is prepared is not a valid state.
	 */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** -1 when unknown: nothing prepared, or a live stream. */
	public int getDuration() {
		AudioItem item = currentItem;
		// currentItem is read once into a local so that the null check and the type check see the
		// same item while the volatile field changes.
		return hasTrack() && item != null && !item.type.isLiveStream() ? player.getDuration() : -1;
	}

	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		AudioItem item = currentItem;
		if (hasTrack() && item != null && !item.type.isLiveStream()) {
			// The new position is broadcast when the seek finishes, through onSeekComplete.
			player.seekTo(ms);
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the source is a network address, remote file or live stream. */
	public boolean isStreaming() {
		return streaming;
	}

	/** The title, else the uri; "" when nothing is loaded. */
	public String getNowPlayingText() {
		AudioItem item = currentItem;
		if (item == null) {
			return "";
		}
		// Example: a track with title "" and uri "a.mp3" shows "a.mp3".
		return item.title != null && item.title.length() != 0 ? item.title : item.uri;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// With a playlist the mode is stored in the playlist itself, which is where advance reads
		// it.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		else {
			repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Resumes when paused on the same track; otherwise starts the track at index. */
	private void play(int index) {
		// A negative index is clamped to 0.
		if (index < 0) {
			index = 0;
		}
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// Playback resumes only when the paused item is the very object at index; otherwise the
		// track restarts in a new player, from 0 or from resumePosition.
		if (state == PlaybackState.Paused && item != null && item == currentItem) {
			player.start();
			setState(PlaybackState.Playing);
		}
		else {
			if (playlist != null) {
				// The cursor moves first, so later previous and next steps count from the track
				// just chosen.
				playlist.setCurrentIndex(index);
			}
			startItem(index);
		}
	}

	private void pause() {
		// Pausing in any other state, Preparing included, is ignored.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// The order is: free the player, clear the track, announce Stopped and position 0, then
		// stopSelf so the service can end once nothing is bound.
		releasePlayer();
		currentItem = null;
		streaming = false;
		setState(PlaybackState.Stopped);
		broadcastPosition(0);
		stopSelf();
	}

	private void startItem(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			fail(getString(R.string.audio_service_no_track));
			return;
		}
		releasePlayer();
		currentItem = item;
		// Assets never stream. Other items stream when they are live streams or their uri starts
		// with "http", which covers https too.
		streaming = !item.isAsset() && (item.type.isLiveStream() || item.uri.startsWith("http"));
		// state is set before the broadcasts, so a receiver that queries the service already sees
		// Preparing and not the previous state.
		state = PlaybackState.Preparing;
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset uris are relative to the playlist's folder. Example: folder "audio" and
				// uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3" as it is.
				AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer leaves closing the descriptor to the caller, and the close may
				// happen as soon as setDataSource returns.
				fd.close();
			}
			else {
				player.setDataSource(item.uri);
			}
			// Preparation runs in the background and ends in onPrepared or onError; until then
			// state stays Preparing.
			player.prepareAsync();
		} catch (IOException e) {
			// A source that cannot be opened ends in the same stopped, error-reporting state as a
			// playback error.
			fail(getString(R.string.audio_service_cannot_play, getNowPlayingText()));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The start offset applies once and is then cleared, so the next track starts at 0 unless
		// the offset is set again.
		if (resumePosition > 0) {
			mp.seekTo(resumePosition);
		}
		resumePosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		next(Playlist.AdvanceReason.COMPLETED);
	}

	/**
	 * Starts the next track in play order. Where the cursor cannot move (repeat-one after a completed
	 * track, a single track with repeat-all) the current one plays again; with repeat off the end stops.
	 */
	private void next(Playlist.AdvanceReason reason) {
		// Example: on the last track with repeat off, advance returns false and playback stops.
		// With repeat-all or repeat-one, the current index is started again even when advance
		// could not move.
		if (playlist != null && (playlist.advance(reason) || playlist.repeatMode != Playlist.RepeatMode.OFF)) {
			startItem(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.audio_service_cannot_play, getNowPlayingText()));
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion, which would advance the playlist.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcastPosition(mp.getCurrentPosition());
	}

	private void fail(String message) {
		// Unlike stop, this leaves the service running, and it broadcasts ERROR before the Stopped
		// state so that receivers get the message first.
		releasePlayer();
		currentItem = null;
		streaming = false;
		state = PlaybackState.Stopped;
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The state is copied into the shared playlist so that players reading the playlist
			// see it without needing the broadcast.
			playlist.playerState = newState;
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcastPosition(int ms) {
		broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
	}

	private void broadcast(Intent intent) {
		// Every broadcast is limited to this package and carries the default category.
		sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
	}
}
