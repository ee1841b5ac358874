/*
 * Exercises the playlist service by building each request intent by hand and running it
 * synchronously. Each test then checks the static current playlist, the persisted status, the
 * saved file and the broadcasts Robolectric recorded. Expansion turns four parallel string arrays
 * into tracks on top of the playlist already set as current, and saves it when asked. Loading
 * reads the file back and answers with one broadcast. The static current playlist and the
 * broadcast list carry over between calls within a test, so each test clears the playlist first
 * and reads broadcasts by position.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Drives Audio144621_PlaylistManager with the intents the player sends (Audio144621.loadPlaylist
 * and expandPlaylist). The launcher's arrays stand in for a player's four track arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions and broadcasts use this prefix, while extras use EXTRA below; both must match the
	 * strings the service reads.
	 */
	private static final String P = "com.meldetec.teloletbusmajulancar.Audio144621.PlaylistManager.";
	private static final String EXTRA = "com.meldetec.teloletbusmajulancar.PlaylistManager.extra.";
	private static final String FILE = "Audio144621_playlist.json";
	/**
	 * Used as the builder path and as the expected id and folder of the expanded playlist.
	 */
	private static final String ID = "Audio144621/playlist_607783_417767_144621";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static, so clearing it keeps one test's playlist from reaching
		// the next.
		Audio144621_PlaylistManager.setCurrentPlaylist(null);
	}

	private void handle(Intent intent) {
		// Calls onHandleIntent directly on the test thread instead of starting the service, so the
		// work and its broadcasts are finished when this returns; each call builds a new service
		// instance.
		Robolectric.buildIntentService(Audio144621_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
	}

	private Intent expandIntent() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = ID;
		builder.description = "kept through expansion";
		// Expansion builds on this current playlist, which is how the path and description reach
		// the expanded result checked later.
		Audio144621_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(P + "action.EXPAND", null, app, Audio144621_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio144621_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio144621_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio144621_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio144621_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// Asks for the save that produces the PLAYLIST_SAVED broadcast and the file the load tests
		// read.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Playlist expandAndSave() {
		handle(expandIntent());
		return Audio144621_PlaylistManager.getCurrentPlaylist();
	}

	private Intent load(long maxAge) {
		Intent intent = new Intent(P + "action.LOAD", null, app, Audio144621_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// Maximum age of the saved file in milliseconds; 86400000 is one day.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		handle(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Broadcasts pile up over the whole test, so the answer to this load is the last one sent.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void expandBuildsTheListFromTheArraysAndSavesIt() {
		Playlist expanded = expandAndSave();
		String[] files = app.getResources().getStringArray(R.array.Audio144621_track_files);
		String[] titles = app.getResources().getStringArray(R.array.Audio144621_track_titles);
		assertEquals(files.length, expanded.size());
		// Checking index 2 shows that files and titles are paired by position, not just counted.
		assertEquals(files[2], expanded.getItem(2).uri);
		assertEquals(titles[2], expanded.getItem(2).title);
		assertEquals(ID, expanded.id);
		assertEquals(ID, expanded.folder);
		assertEquals("kept through expansion", expanded.description);
		assertEquals(PlaylistStatus.SAVED, Audio144621_PlaylistManager.getStatus(app));
		assertTrue(app.getFileStreamPath(FILE).length() > 0);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The expanded broadcast comes first and carries the playlist id; the saved broadcast
		// follows it.
		assertEquals(P + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
		assertEquals(ID, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(P + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
	}

	@Test
	public void expandAfterACancelOrWithAnArrayIdThatNamesNoArrayEndsWithOneError() {
		Audio144621_PlaylistManager manager = Robolectric.buildIntentService(Audio144621_PlaylistManager.class).create().get();
		// The cancel goes through onStartCommand on the same instance that then handles the
		// expansion, so the expansion sees it and sends one error broadcast and no expanded one.
		manager.onStartCommand(new Intent(P + "action.CANCEL", null, app, Audio144621_PlaylistManager.class), 0, 1);
		manager.onHandleIntent(expandIntent());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals(P + "broadcast.ERROR", sent.get(0).getAction());
		assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio144621_PlaylistManager.getStatus(app));

		// handle builds a fresh instance, so the earlier cancel no longer applies; the failure is
		// ERROR_EXPANDING and still carries the playlist id.
		Intent intent = expandIntent();
		intent.removeExtra(EXTRA + "TITLES_RES_ID");
		handle(intent);
		// sent is not fetched again, so this count relies on the same list showing later
		// broadcasts.
		assertEquals(2, sent.size());
		assertEquals(P + "broadcast.ERROR", sent.get(1).getAction());
		assertEquals("ERROR_EXPANDING", sent.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals(ID, sent.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void loadReadsTheSavedListBackEqualAndBroadcastsLoaded() {
		Playlist expanded = expandAndSave();
		// Clearing the current playlist makes the checked result come from the file, not from
		// memory.
		Audio144621_PlaylistManager.setCurrentPlaylist(null);

		Intent answer = load(86400000L);

		assertEquals(P + "broadcast.PLAYLIST_LOADED", answer.getAction());
		assertEquals(FILE, answer.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.FRESH, Audio144621_PlaylistManager.getStatus(app));
		Playlist loaded = Audio144621_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isEqualTo(expanded));
		assertEquals("kept through expansion", loaded.description);
	}

	@Test
	public void missingStaleOrBrokenFileEndsNotLoadedWithItsStatus() throws Exception {
		// No file has been written yet in this test, so the first load finds nothing.
		Intent answer = load(86400000L);
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
		assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));

		expandAndSave();
		Audio144621_PlaylistManager.setCurrentPlaylist(null);
		// Sleeping 20 ms makes the file older than the 10 ms limit below, which gives STALE; a
		// stale file is not put into the current playlist.
		Thread.sleep(20);
		answer = load(10L);
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
		assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio144621_PlaylistManager.getCurrentPlaylist());

		// an empty file fails to read
		new FileOutputStream(app.getFileStreamPath(FILE)).close();
		// The emptied file fails to read and gives ERROR_LOADING; the answer still names the file.
		answer = load(0L);
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
		assertEquals("ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio144621_PlaylistManager.getStatus(app));
		assertNotNull(answer.getStringExtra(EXTRA + "FILENAME"));
	}
}
