/*
 * Background fetch of a SHOUTcast v1 status page. doInBackground builds the page URL from the
 * stream's host and port, reads the page and parses the comma list in its body into StreamInfo;
 * any failure stores an error code in a field and returns null. onPostExecute then calls the
 * callback on the UI thread, calling onError first when the fetch failed.
 */
package com.meldetec.teloletbusmajulancar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the SHOUTcast status page (/7.html) of a live stream's server and hands the parsed
 * StreamInfo to its callback.
 */
class HtmlFetchTask extends TrackInfoTask<String, StreamInfo> {

	/** The server answered, but not with a status page. */
	static final int ERROR_BAD_HTML = -1;
	/** The page could not be fetched. */
	static final int ERROR_NETWORK = -2;
	/** The page's body does not hold the seven status fields. */
	static final int ERROR_BAD_FIELDS = -3;

	/** Receives the result of the fetch on the UI thread. */
	interface DownloadCallback {

		void onStreamInfo(StreamInfo info);

		/** url is the stream URL whose status page failed. */
		void onError(String url, int errorCode);
	}

	private final DownloadCallback callback;
	/**
	 * Written on the worker thread and read in onPostExecute; AsyncTask makes the background
	 * writes visible there.
	 */
	private String streamUrl;
	private int errorCode;

	HtmlFetchTask(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		streamUrl = params[0];
		String html;
		try {
			URL stream = new URL(streamUrl);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				// Ten-second limits keep a server that does not answer from holding the task
				// indefinitely.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// SHOUTcast v1 serves its status page to browsers only
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_BAD_HTML;
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				// The whole page is buffered and decoded as UTF-8 before it is parsed.
				html = out.toString("UTF-8");
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			errorCode = ERROR_NETWORK;
			return null;
		}
		// The tags are found in a lowercased copy, while the fields are cut from the original html
		// at those positions, so the title keeps its case.
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = start < 0 ? -1 : lower.indexOf("</body>", start);
		// A missing <body> or </body> leaves end at -1 and gives ERROR_BAD_HTML.
		if (end < 0) {
			errorCode = ERROR_BAD_HTML;
			return null;
		}
		// currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle;
		// the song title may itself hold commas
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		try {
			// Example: "<body>3,1,9,100,5,128,A, B</body>" gives six numbers and the title "A, B".
			// Fewer than seven fields, or a non-number among the first six, gives
			// ERROR_BAD_FIELDS.
			if (fields.length == 7) {
				return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
			}
		}
		catch (NumberFormatException e) {
			// falls through to the error below
		}
		errorCode = ERROR_BAD_FIELDS;
		return null;
	}

	/** A failure is reported, then followed by the empty info, so the dialog always shows. */
	@Override
	protected void onPostExecute(StreamInfo result) {
		if (result == null) {
			callback.onError(streamUrl, errorCode);
			result = StreamInfo.empty();
		}
		callback.onStreamInfo(result);
	}
}
