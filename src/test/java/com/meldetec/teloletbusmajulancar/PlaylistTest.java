/*
 * Checks Playlist without the service. The builder makes lists from parallel arrays, and advance
 * and previous move the current index by the rules of the repeat mode. Shuffle reorders play but
 * not rows. Track types come from the type strings or from the names. PlaylistFile writes every
 * field to JSON and reads it back.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The playlist rules the players and the service rest on: stepping with each repeat mode,
 * shuffle, the track types and the JSON file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Files and titles share one array and types and descriptions are null, so the tracks are
	 * named t0.wav upward.
	 */
	private static Playlist list(int n) {
		String[] files = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "t" + i + ".wav";
		}
		// The first argument becomes the folder and the second the title, as the round-trip test
		// below shows.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio144621/p", "P");
		return builder.addTracks(files, files, null, null).build();
	}

	@Test
	public void stepsFollowTheRepeatModeAtBothEnds() {
		Playlist p = list(3);
		// In the default mode both ends stop: previous at 0 returns false, and after stepping 0 to
		// 1 to 2 a manual advance at 2 returns false and stays.
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK a completed track does not move on, so advance returns false at 2; manual
		// steps still move, previous to 1 and advance back to 2.
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.previous());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS both ends wrap: completing at 2 goes to 0, and previous at 0 goes to 2.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleStartsAtTheCurrentTrackAndKeepsTheRows() {
		Playlist p = list(6);
		Playlist sequential = list(6);
		p.setCurrentIndex(4);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The current track becomes the first of the shuffled order, so the index stays 4 and
		// previous has nothing before it.
		p.shuffle();
		assertEquals(4, p.getCurrentIndex());
		assertFalse(p.previous());
		Set<Integer> played = new HashSet<Integer>();
		played.add(p.getCurrentIndex());
		// Advancing to the end of the shuffled order visits all six rows once each.
		while (p.advance(Playlist.AdvanceReason.COMPLETED)) {
			played.add(p.getCurrentIndex());
		}
		assertEquals(6, played.size());
		for (int i = 0; i < 6; i++) {
			// Rows keep their positions; only the play order changes.
			assertTrue(p.getItem(i).isSameTrack(sequential.getItem(i)));
		}
		// The shuffled order starts at 4, so it can never equal the sequential one, and this holds
		// whatever the random order.
		assertFalse(p.hasSameOrder(sequential));
		// An index past the end gives null rather than throwing.
		assertNull(p.getItem(6));
	}

	@Test
	public void trackTypesComeFromTheirNames() {
		Playlist p = new Playlist.PlaylistBuilder("id", null).addTracks(
				new String[] { "a.wav", "http://h/b.mp3", "http://h/live", "c.wav", "https://h/d" },
				null, null, new String[] { "asset", "url", "STREAM", "", null }).build();
		assertTrue(p.getItem(0).isAsset());
		assertTrue(p.getItem(1).isCacheable() && p.getItem(1).hasShareableUri());
		assertTrue(p.getItem(2).type.isLiveStream() && !p.getItem(2).isCacheable());
		assertTrue(p.getItem(3).isAsset() && !p.getItem(3).hasShareableUri());
		assertEquals(AudioItem.TrackType.REMOTE, p.getItem(4).type);
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.launcher_titles, R.array.launcher_classes));
	}

	@Test
	public void theFileKeepsEveryField() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio144621/p", "Title");
		builder.loadMode = Playlist.LoadMode.MANUAL;
		builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.ownerClassName = "Owner";
		builder.description = "d";
		builder.creator = "c";
		builder.version = "v";
		builder.source = "s";
		builder.artwork = "a";
		builder.category = "g";
		builder.info = "i";
		builder.initialCreatedDate = 11;
		builder.initialModifiedDate = 12;
		builder.flags = 13;
		builder.expandOption = 14;
		Playlist p = builder.addTracks(new String[] { "x.wav", "http://h/y", "http://h/z" },
				new String[] { "X", null, "Z" }, new String[] { "dx" }, new String[] { "asset", "url", "stream" }).build();
		p.setCurrentIndex(1);
		// Shuffling from index 1 gives an order the file must keep, checked below by hasSameOrder.
		p.shuffle();
		p.playerState = AudioService.PlaybackState.Paused;

		// The file's timestamp is taken at write time, so it cannot be earlier than this.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistFile(p).write(context, "round.json");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(context, "round.json");
		Playlist q = file.readPlaylist(context);

		assertTrue(file.timestamp >= before);
		assertTrue(q.isEqualTo(p) && q.hasSameOrder(p));
		for (int i = 0; i < 3; i++) {
			assertEquals(p.getItem(i), q.getItem(i));
		}
		// Comparing all fields as one string shows every value when it fails; created and modified
		// keep the builder's 11 and 12.
		assertEquals("Title|Audio144621/p|MANUAL|ONE_TRACK|SHUFFLE|Paused|Owner|d c v s a g i|11 12 13 14",
				q.title + "|" + q.folder + "|" + q.loadMode + "|" + q.repeatMode + "|" + q.shuffleMode + "|"
				+ q.playerState + "|" + q.ownerClassName + "|" + q.description + " " + q.creator + " "
				+ q.version + " " + q.source + " " + q.artwork + " " + q.category + " " + q.info + "|"
				+ q.created + " " + q.modified + " " + q.flags + " " + q.expandOption);
	}
}
