/*
 * Runs HtmlFetchTask against a status page served by a local HTTP server, and each test sets the
 * status code and body before fetching. fetch executes the task, waits up to 15 s for its
 * background work, then idles the main looper so the callback runs. The callback records each
 * StreamInfo, or an error as a "url code" string, in calls. A good page yields one StreamInfo
 * parsed from six counts and a title. Any failure yields an error followed by the shared empty
 * StreamInfo.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The live stream status fetch against a status page served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {

	private HttpServer server;
	/**
	 * Status code and body the handler serves next; each test sets them before fetching.
	 */
	private int status;
	private String page;
	/**
	 * User-Agent header of the last request, captured by the handler.
	 */
	private String userAgent;
	private final List<Object> calls = new ArrayList<Object>();
	/**
	 * Thread of the last onStreamInfo call, to check delivery on the main thread.
	 */
	private Thread deliveredOn;

	private final HtmlFetchTask.DownloadCallback callback = new HtmlFetchTask.DownloadCallback() {
		@Override
		public void onStreamInfo(StreamInfo info) {
			calls.add(info);
			deliveredOn = Thread.currentThread();
		}

		@Override
		public void onError(String url, int errorCode) {
			calls.add(url + " " + errorCode);
		}
	};

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// Only /7.html is served, yet the success test fetches the stream URL, so the task is
		// expected to request this page on the same host and port.
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
				byte[] body = page.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void fetch(String url) throws Exception {
		// Clears calls so indexes 0 and 1 refer to this fetch only.
		calls.clear();
		HtmlFetchTask task = new HtmlFetchTask(callback);
		task.execute(url);
		// get waits only for the background work; the result callback is posted to the main
		// looper, hence the idle.
		task.get(15, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String streamUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@Test
	public void parsesTheStatusPageOfTheStreamsServerOnTheMainThread() throws Exception {
		status = 200;
		// The title itself holds a comma, and the test expects everything after the sixth field
		// kept as one title.
		page = "<html><BODY>12,1,40,100,9,128,Bus - Telolet, Part 2</body></html>";
		fetch(streamUrl());
		assertEquals(1, calls.size());
		StreamInfo info = (StreamInfo) calls.get(0);
		assertEquals("Bus - Telolet, Part 2", info.getStreamTitle());
		assertEquals("12 1 40 100 9 128", info.currentListeners + " " + info.serverStatus + " "
				+ info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
		assertTrue(userAgent.startsWith("Mozilla"));
		assertSame(Looper.getMainLooper().getThread(), deliveredOn);
	}

	@Test
	public void malformedPagesReportTheStreamUrlWithTheirCodeThenEmptyInfo() throws Exception {
		// Each case is a status, a body and the expected code. A 404 is bad HTML even with a valid
		// body, a page without a body tag is bad HTML, and too few fields or a non-number field is
		// bad fields.
		Object[][] cases = {
				{404, "<html><body>1,1,1,1,1,1,x</body></html>", HtmlFetchTask.ERROR_BAD_HTML},
				{200, "<html>Not a status page</html>", HtmlFetchTask.ERROR_BAD_HTML},
				{200, "<html><body>1,1,40</body></html>", HtmlFetchTask.ERROR_BAD_FIELDS},
				{200, "<html><body>1,on,40,100,9,128,Song</body></html>", HtmlFetchTask.ERROR_BAD_FIELDS},
		};
		for (Object[] c : cases) {
			status = (Integer) c[0];
			page = (String) c[1];
			fetch(streamUrl());
			assertEquals(page, streamUrl() + " " + c[2], calls.get(0));
			// assertSame, because the empty info is expected to be one shared instance.
			assertSame(page, StreamInfo.empty(), calls.get(1));
		}
	}

	@Test
	public void refusedConnectionReportsANetworkError() throws Exception {
		// Binds a free port and closes it at once, so connecting there is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String url = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
		closed.close();
		fetch(url);
		assertEquals(url + " " + HtmlFetchTask.ERROR_NETWORK, calls.get(0));
		assertSame(StreamInfo.empty(), calls.get(1));
	}
}
