/*
 * Exercises AudioService's playback state machine with Robolectric's MediaPlayer shadow, where
 * every source lasts 2000 ms and is recorded in sources. bindAsAPlayer registers a receiver for
 * the service's broadcasts, binds with a START intent and installs a three-track playlist of one
 * asset and two URLs. send starts the service with an action intent and idles the main looper, so
 * the resulting broadcasts reach broadcasts. Tests advance the looper clock by a track's length to
 * make tracks complete. assertStates checks both the latest STATE_CHANGED broadcasts and the
 * service's own playback state.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix of every action, broadcast and extra name the service uses.
	 */
	private static final String P = "com.meldetec.teloletbusmajulancar.";
	/**
	 * Loopback URLs that nothing fetches: the MediaPlayer shadow answers from the info provider,
	 * and one test makes REMOTE_2 throw.
	 */
	private static final String REMOTE_1 = "http://127.0.0.1/two.mp3";
	private static final String REMOTE_2 = "http://127.0.0.1/three.mp3";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every intent the receiver got, of all five actions, in arrival order.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Data sources the MediaPlayer shadow was asked to open, so a test can check which track was
	 * loaded.
	 */
	private final List<DataSource> sources = new ArrayList<DataSource>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	/** Binds with the START intent and registers the receiver as Audio144621.onStart does; each track lasts 2 s. */
	@Before
	public void bindAsAPlayer() {
		// Duration 2000 ms and no preparation delay for any source, so prepare and play finish
		// within one idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(2000, 0);
		});
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(P + "broadcast.POSITION_CHANGED");
		filter.addAction(P + "broadcast.TRACK_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		// A filter must hold every category the intent carries, so adding DEFAULT lets broadcasts
		// that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
		// Player type 0, which the test expects back on the third broadcast after the first play.
		start.putExtra(P + "extra.PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, start).create();
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
		// One bundled asset with a title, a URL with an empty title and a titled URL; the empty
		// title makes the now-playing text fall back to the URL, as the second test checks.
		playlist = new Playlist.PlaylistBuilder("Audio144621/playlist_607783_417767_144621", null)
				.addTracks(new String[] { "horn_mid.wav", REMOTE_1, REMOTE_2 }, new String[] { "Telolet Mid", "", "Three" },
						null, new String[] { "asset", "url", "url" })
				.build();
		service.setPlaylist(playlist);
		// Clears the resume position and turns auto start off, so nothing plays until a PLAY
		// action arrives.
		service.resumePosition = 0;
		service.setAutoStart(false);
	}

	@Test
	public void playsPausesResumesSeeksAndStopsBroadcastingEachState() {
		assertTrue(service.isStopped());
		// Play at index 0 must broadcast TRACK_CHANGED, then the now-playing text, then Preparing
		// and Playing, all within one idle.
		send(service.getPlayAction(), 0);
		assertEquals(P + "broadcast.TRACK_CHANGED", broadcasts.get(0).getAction());
		assertEquals("Telolet Mid", broadcasts.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertStates("Preparing", "Playing");
		assertEquals(0, broadcasts.get(2).getIntExtra(P + "extra.PLAYER_TYPE", -1));
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.hasTrack());
		assertFalse(service.isStreaming());
		assertEquals(2000, service.getDuration());

		// Index -1 omits TRACK_INDEX, so pause and the following play act on the current track.
		send(service.getPauseAction(), -1);
		assertStates("Paused");
		send(service.getPlayAction(), 0);
		assertStates("Playing");

		// After one idle, the last broadcast must carry SEEK_POSITION 500, and the service must
		// report 500 too.
		service.seekTo(500);
		idle(Duration.ZERO);
		assertEquals(500, last().getIntExtra(P + "extra.SEEK_POSITION", -1));
		assertEquals(500, service.getPosition());

		// Stop must rewind (SEEK_POSITION 0), clear the current item, report position -1 and leave
		// an empty now-playing text.
		send(service.getStopAction(), -1);
		assertEquals(0, last().getIntExtra(P + "extra.SEEK_POSITION", -1));
		assertStates("Stopped");
		assertNull(service.getCurrentItem());
		assertEquals(-1, service.getPosition());
		assertEquals("", service.getNowPlayingText());
	}

	@Test
	public void nextPreviousAndCompletionFollowTheRepeatMode() {
		// Index 1 is a URL, so the service streams it, opens exactly that source and shows the URL
		// as text.
		send(service.getPlayAction(), 1);
		assertTrue(service.isStreaming());
		assertEquals(DataSource.toDataSource(REMOTE_1), sources.get(sources.size() - 1));
		assertEquals(REMOTE_1, service.getNowPlayingText());
		// Next from index 1 moves to 2, and next from the last track stops under the starting
		// repeat mode.
		send(service.getNextAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		send(service.getNextAction(), -1);
		assertStates("Stopped");

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		int before = broadcasts.size();
		// Advancing 2000 ms lets the 2 s track complete; under ONE_TRACK the same index 1 prepares
		// and plays again, which sends more broadcasts.
		idle(Duration.ofMillis(2000));
		assertTrue(broadcasts.size() > before);
		assertEquals(1, playlist.getCurrentIndex());
		assertStates("Preparing", "Playing");
		// Next still advances under ONE_TRACK; only completion repeats the track.
		send(service.getNextAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Under ALL_TRACKS, completing the last track (2) wraps to 0, and previous from 0 wraps
		// back to 2.
		idle(Duration.ofMillis(2000));
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getPreviousAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		assertSame(playlist.getItem(2), service.getCurrentItem());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Under OFF, completing the last track (index 2) stops playback.
		idle(Duration.ofMillis(2000));
		assertStates("Stopped");
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsWithAnError() {
		// Opening REMOTE_2 throws, so playing index 2 must broadcast the cannot-play message with
		// the title "Three", one broadcast before the final Stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE_2), new IOException("gone"));
		send(service.getPlayAction(), 2);
		assertEquals(context.getString(R.string.audio_service_cannot_play, "Three"),
				broadcasts.get(broadcasts.size() - 2).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertStates("Stopped");
		assertNull(service.getCurrentItem());
	}

	/** Starts the service with an action as the players' buttons do; index -1 sends no TRACK_INDEX. */
	private void send(String action, int index) {
		// Explicit intent to the service class; the controller delivers it as a system start
		// would.
		Intent intent = new Intent(action, null, context, service.getClass());
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		controller.withIntent(intent).startCommand(0, 1);
		idle(Duration.ZERO);
	}

	private void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	/** The last STATE_CHANGED broadcasts are these states, in order, and the service reports the last. */
	private void assertStates(String... states) {
		List<String> sent = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
				sent.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		// subList throws when fewer states were broadcast than expected, which also fails the
		// test.
		assertEquals(java.util.Arrays.asList(states), sent.subList(sent.size() - states.length, sent.size()));
		assertEquals(states[states.length - 1], service.getPlaybackState().name());
	}
}
