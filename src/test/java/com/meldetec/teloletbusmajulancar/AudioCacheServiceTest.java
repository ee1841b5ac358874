/*
 * Drives the audio cache service through its start intents and binder. The service queues
 * downloader, saver and loader intents, and each test hands those to the intent services by hand.
 * A local HTTP server on a free loopback port acts as the remote host. setUp mounts external
 * storage, makes AsyncTasks run inline, starts the server and binds a fresh service. Each test
 * then starts a job, runs the queued helper service and idles the main looper, so the service's
 * status updates and broadcasts land before the asserts. The slow endpoint shares the release
 * latch with the cancel test, and tearDown always opens that latch.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.meldetec.teloletbusmajulancar.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * AudioCacheService's jobs through its intents and binder, with its helper services run by hand
 * and a local HTTP server as the remote side.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every action, broadcast and extra name; start and lastBroadcast append
	 * "AudioCache.action." or "AudioCache.broadcast." to it, and extras append "extra.".
	 */
	private static final String P = "com.meldetec.teloletbusmajulancar.";

	/**
	 * Body of the tone and page endpoints: 20000 bytes, all zero except the last, which setUp sets
	 * to 7. A zero-filled file of the right length therefore fails the byte comparison.
	 */
	private final byte[] tone = new byte[20000];
	/**
	 * Holds the slow endpoint after its first 1000 bytes until counted down, by the cancel test
	 * and always by tearDown.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs AsyncTask work on the calling thread, so any task the service starts finishes
		// before the next assert.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		tone[tone.length - 1] = 7;
		// Port 0 picks a free port, and url() reads it back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, tone.length);
			exchange.getResponseBody().write(tone);
			exchange.close();
		});
		server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			// Same bytes and length as the tone, but labelled text/html, so only the content type
			// differs; the error test still expects ERROR.
			exchange.sendResponseHeaders(200, tone.length);
			exchange.getResponseBody().write(tone);
			exchange.close();
		});
		// Sends one chunk, then waits for the test to release the rest.
		server.createContext("/slow.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// A length of 0 sends a chunked body of unknown size, so the client keeps reading
			// until the latch opens or the connection ends.
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			body.write(tone, 0, 1000);
			// Flushing pushes the first chunk out, so the service can reach DOWNLOADING while the
			// rest is held back.
			body.flush();
			try {
				release.await();
				body.write(tone);
			} catch (InterruptedException | IOException e) {
				// the client is gone
			}
			exchange.close();
		});
		server.start();
		service = bind();
	}

	@After
	public void tearDown() {
		// Opens the latch before stopping, so a slow.wav handler that is still waiting can write
		// and close instead of blocking forever.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Creates the service and unwraps the ServiceBinder's serviceRef to call it directly. The
	 * controller is kept so indexSurvivesSaveAndLoad can destroy the service and bind a new one.
	 */
	private AudioCacheService bind() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent());
		return (AudioCacheService) binder.serviceRef.get();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Calls onStartCommand directly with one string extra, as a delivered start intent would, with
	 * flags 0 and start id 1.
	 */
	private void start(String action, String key, String value) {
		Intent intent = new Intent(P + "AudioCache.action." + action);
		intent.putExtra(P + "extra." + key, value);
		service.onStartCommand(intent, 0, 1);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pops the next service the app started and asserts its class; with nothing queued, the
	 * getComponent call throws and the test fails.
	 */
	private static Intent nextStarted(Class<?> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Scans from the end so a repeated broadcast returns its latest instance; null when none
	 * matches.
	 */
	private static Intent lastBroadcast(String name) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ((P + "AudioCache.broadcast." + name).equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	/**
	 * A full download on the test thread: the service queues a FileDownloader intent, this handles
	 * it synchronously, then idle() runs the main-looper work that updates the status and sends
	 * the broadcasts.
	 */
	private void download(String uri) {
		start("DOWNLOAD", "FROM_URI", uri);
		Intent intent = nextStarted(FileDownloader.class);
		Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	@Test
	public void downloadLandsInTheCacheAndIsReported() throws IOException {
		String uri = url("/tone.wav");
		download(uri);
		String path = service.getPath(uri);
		// The file must be under the cache directory and hold exactly the served bytes.
		assertTrue(path.startsWith(service.getCachePath()));
		assertArrayEquals(tone, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
		assertNotNull(lastBroadcast("DOWNLOADING"));
		Intent done = lastBroadcast("DOWNLOADED");
		assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void cancelledDownloadLeavesNoFile() throws Exception {
		String uri = url("/slow.wav");
		start("DOWNLOAD", "FROM_URI", uri);
		Intent intent = nextStarted(FileDownloader.class);
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
		// The download runs on its own thread because the slow handler blocks, which keeps the
		// test thread free to idle the looper and cancel.
		Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
		worker.start();
		// Polls up to 500 times 10 ms (about 5 s), idling each round so the DOWNLOADING status
		// posted to the main looper is applied.
		for (int i = 0; i < 500 && service.getStatus(uri) != CacheState.DOWNLOADING; i++) {
			Thread.sleep(10);
			idle();
		}
		service.cancelDownload(uri);
		// cancelDownload starts FileDownloader again. That intent goes to the running instance's
		// onStartCommand, and the test expects this to end the download under way.
		downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
		// Releases the held body so the worker's blocked read returns; join waits at most 10 s.
		release.countDown();
		worker.join(10000);
		idle();
		assertEquals(CacheState.CANCELLED, service.getStatus(uri));
		assertFalse(service.isCached(uri));
		// Neither the final file nor the temp file may remain after a cancel.
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(new File(service.getTempPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndItsEntry() {
		String uri = url("/tone.wav");
		download(uri);
		String path = service.getPath(uri);
		start("DELETE", "FROM_URI", uri);
		idle();
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		assertEquals(path, lastBroadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void indexSurvivesSaveAndLoad() {
		String uri = url("/tone.wav");
		download(uri);
		String path = service.getPath(uri);
		// Saving goes through AudioCacheSaver, handled by hand like the downloader, under the file
		// name passed as FILENAME.
		start("SAVE_CACHE", "FILENAME", "Audio144621_cache.dat");
		Intent save = nextStarted(AudioCacheSaver.class);
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		idle();
		assertNotNull(lastBroadcast("SAVED"));
		// Destroying the service and binding anew gives an empty index, so the hasItem false below
		// proves the later entry came from the load.
		controller.destroy();

		service = bind();
		assertFalse(service.hasItem(uri));
		start("LOAD_CACHE", "FILENAME", "Audio144621_cache.dat");
		Intent load = nextStarted(AudioCacheLoader.class);
		Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		idle();
		assertTrue(service.isCached(uri));
		assertEquals(path, service.getPath(uri));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
	}

	@Test
	public void downloadsThatAreNotAudioEndInError() {
		// No context matches this path, so the server answers 404. The error broadcast must carry
		// the URI under FILE and a message containing 404.
		String missing = url("/missing.wav");
		download(missing);
		assertEquals(CacheState.ERROR, service.getStatus(missing));
		assertFalse(new File(service.getPath(missing)).exists());
		Intent error = lastBroadcast("ERROR");
		assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));

		// A 200 of the right length is refused too when its content type is text/html.
		String page = url("/page.html");
		download(page);
		assertEquals(CacheState.ERROR, service.getStatus(page));
		assertFalse(service.isCached(page));
		assertFalse(new File(service.getPath(page)).exists());
	}
}
