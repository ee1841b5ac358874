/*
 * Tests the two tag readers, one given an asset descriptor and one given a URL. Each test
 * registers metadata or a failure with Robolectric's shadow retriever and waits for the task to
 * report through the listener. It then checks what was delivered and that delivery happened on the
 * main thread.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The tag readers behind the players' track-info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	private final List<TrackInfo> delivered = new ArrayList<TrackInfo>();
	private Thread deliveredOn;
	/**
	 * Records each result and the thread that delivered it.
	 */
	private final TrackInfoListener listener = new TrackInfoListener() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			delivered.add(info);
			deliveredOn = Thread.currentThread();
		}
	};

	private void finish(TrackInfoTask<?, ?> task) throws Exception {
		// Waits up to ten seconds for the background work, then idles the main looper so the
		// delivery posted there runs.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetTaskDeliversTheTagsOfTheDescriptorOnTheMainThread() throws Exception {
		File file = File.createTempFile("track", ".wav");
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
		// The shadow matches metadata by descriptor, offset and length, so the task must pass the
		// descriptor's own start 0 and length 100.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 100);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Horn");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bus");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Road");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
		AssetInfoTask task = new AssetInfoTask(listener);
		task.execute(afd);
		finish(task);
		// Exactly one delivery per run.
		assertEquals(1, delivered.size());
		TrackInfo info = delivered.get(0);
		assertEquals("Horn Bus Road 2017", info.title + " " + info.artist + " " + info.album + " " + info.year);
		assertSame(Looper.getMainLooper().getThread(), deliveredOn);
	}

	@Test
	public void streamTaskReadsTheUrlFallingBackToAlbumArtistAndTheDatesYear() throws Exception {
		String url = "http://127.0.0.1/horn.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Bus");
		// With no artist or year tag, the artist falls back to the album artist and the year is
		// the first four characters of the date, 2017.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DATE, "20170102T000000.000Z");
		StreamInfoTask task = new StreamInfoTask(listener);
		task.execute(url);
		finish(task);
		assertEquals("Bus", delivered.get(0).artist);
		assertEquals("2017", delivered.get(0).year);
		assertSame(Looper.getMainLooper().getThread(), deliveredOn);
	}

	@Test
	public void unreadableSourceDeliversNull() throws Exception {
		String url = "http://127.0.0.1/broken.mp3";
		// Registering an exception makes the retriever throw for this URL; the task still reports
		// once, with null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
		StreamInfoTask task = new StreamInfoTask(listener);
		task.execute(url);
		finish(task);
		assertEquals(1, delivered.size());
		assertNull(delivered.get(0));
	}
}
