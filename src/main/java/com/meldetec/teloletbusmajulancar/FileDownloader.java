/*
 * IntentService that downloads queued URLs one at a time on its worker thread. Each request names
 * a source URL, a target path and options: overwrite, Accept header, rejected MIME prefixes, and
 * an autoplay flag that is passed back. Results go out as broadcasts within the package, keyed by
 * FROM_URI. Cancelling crosses threads: onStartCommand sets a volatile field, and the copy loop
 * checks it between reads.
 */
package com.meldetec.teloletbusmajulancar;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one URL at a time to a file, through a ".part" file that is renamed when complete.
 * It reports DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED or ERROR. A CANCEL
 * for the running URL stops its transfer and deletes the part file.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.meldetec.teloletbusmajulancar.FileDownloader.action.CANCEL";

	private static final String EXTRA_FROM_URI = "com.meldetec.teloletbusmajulancar.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.meldetec.teloletbusmajulancar.extra.TO_PATH";

	/**
	 * URI of the transfer to stop. The copy loop polls it; it is set from onStartCommand, since
	 * the cancel intent itself only reaches onHandleIntent after the running download.
	 */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may still be busy, so this
		// is the only point where a cancel can reach a running download.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
		}
		// The cancel is queued too, so that the service stops once it has run.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		boolean autoplay = intent.getBooleanExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", false);
		// Clearing the field here means a cancel counts only for the transfer that is running when
		// the cancel arrives.
		cancelledUri = null;
		File to = new File(toPath);
		// Without OVERWRITE, an existing non-empty target is reported as DOWNLOADED at once, with
		// no network access; a missing or empty file is downloaded.
		if (!intent.getBooleanExtra("com.meldetec.teloletbusmajulancar.extra.OVERWRITE", false) && to.length() > 0) {
			broadcastDownloaded(fromUri, toPath, autoplay);
			return;
		}
		// Data goes to "<toPath>.part", so toPath only ever holds a complete download.
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			// The Accept value is taken unchanged from the request's extra.
			connection.setRequestProperty("Accept", intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Any status other than 200 fails the download, and the message becomes
				// ERROR_MESSAGE, for example "HTTP 404 Not Found".
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.meldetec.teloletbusmajulancar.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				for (String mimeType : unacceptable) {
					// Matching is by prefix, so a rejected "text/" also refuses "text/html;
					// charset=utf-8".
					if (type.startsWith(mimeType)) {
						throw new IOException("Unacceptable content type " + type);
					}
				}
			}
			// DOWNLOADING is sent only after the response was accepted, so a rejected response
			// goes straight to ERROR.
			Intent downloading = result("DOWNLOADING", fromUri);
			downloading.putExtra(EXTRA_TO_PATH, toPath);
			sendBroadcast(downloading);
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Checked after each read of up to 8192 bytes; when cancelled, the chunk just
					// read is not written.
					if (fromUri.equals(cancelledUri)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
				}
			} finally {
				// Both streams close even if a write fails; the IOException then reaches the
				// catch, which deletes the part file.
				out.close();
				in.close();
			}
			if (cancelled) {
				part.delete();
				sendBroadcast(result("CANCELLED", fromUri));
			} else if (!part.renameTo(to)) {
				throw new IOException("Unable to rename " + part + " to " + to);
			} else {
				broadcastDownloaded(fromUri, toPath, autoplay);
			}
		} catch (IOException e) {
			// Any IOException, including a malformed URL or rejected content, deletes the part
			// file and reports ERROR; an existing target file is left as it is.
			part.delete();
			Intent error = result("ERROR", fromUri);
			error.putExtra("com.meldetec.teloletbusmajulancar.extra.ERROR_MESSAGE", e.getMessage());
			sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent downloaded = result("DOWNLOADED", fromUri);
		downloaded.putExtra(EXTRA_TO_PATH, toPath);
		// The request's AUTOPLAY flag is returned unchanged with the result.
		downloaded.putExtra("com.meldetec.teloletbusmajulancar.extra.AUTOPLAY", autoplay);
		sendBroadcast(downloaded);
	}

	private Intent result(String name, String fromUri) {
		Intent intent = new Intent("com.meldetec.teloletbusmajulancar.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		return intent;
	}
}
