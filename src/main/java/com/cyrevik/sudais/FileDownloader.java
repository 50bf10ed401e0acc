/*
 * Sends DOWNLOADING, then makes one HTTP request whose body, if the status is 2xx and the content
 * type is not refused, is streamed to disk. While streaming it sends PROGRESS broadcasts no more
 * often than every 250 ms, then a final PROGRESS and DOWNLOADED. Any IOException instead deletes
 * the target and sends ERROR with the exception text. AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater build their answers with reply too.
 */
package com.cyrevik.sudais;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH off the main thread, sending ACCEPT_HEADER as Accept and refusing
 * a response whose content type is one of UNACCEPTABLE_MIME_TYPES. Each answer is a local
 * broadcast that carries the start intent's extras; a failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {

	private static final long PROGRESS_INTERVAL_MS = 250;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A local broadcast answering the start intent, with its extras copied.
	 */
	static Intent reply(Intent start, String action) {
		Intent intent = new Intent(action);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(start);

		return intent;
	}

	/**
	 * TOTAL_BYTES is the Content-Length, or -1 when the server sends none.
	 */
	private static Intent progress(Intent start, long position, long length) {
		Intent intent = reply(start, "com.cyrevik.sudais.FileDownloader.broadcast.PROGRESS");

		intent.putExtra("com.cyrevik.sudais.extra.PROGRESS_BYTES", position);
		intent.putExtra("com.cyrevik.sudais.extra.TOTAL_BYTES", length);

		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		String from = intent.getStringExtra("com.cyrevik.sudais.extra.FROM_URI");
		File to = new File(intent.getStringExtra("com.cyrevik.sudais.extra.TO_PATH"));
		ArrayList<String> refused = intent.getStringArrayListExtra("com.cyrevik.sudais.extra.UNACCEPTABLE_MIME_TYPES");
		HttpURLConnection connection = null;

		// Sent before connecting, so receivers see it even when ERROR follows at once.
		lbm.sendBroadcast(reply(intent, "com.cyrevik.sudais.FileDownloader.broadcast.DOWNLOADING"));

		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.cyrevik.sudais.extra.ACCEPT_HEADER"));

			// Sends the request; a failed connection throws IOException here, as a malformed URL
			// does above, and both end in ERROR.
			int code = connection.getResponseCode();
			String type = connection.getContentType();

			if ((code < 200) || (code >= 300)) {
				throw new IOException("HTTP " + code + " for " + from);
			}

			// Compares only the lowercased media type, so "text/html; charset=utf-8" matches an
			// entry "text/html"; with no Content-Type or no refused list nothing is refused.
			if ((type != null) && (refused != null)
					&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type " + type + " for " + from);
			}

			long length = connection.getContentLengthLong();
			long position = 0;
			// Starting the clock now means no PROGRESS goes out during the first 250 ms.
			long reported = System.currentTimeMillis();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(to);

			try {
				byte[] buffer = new byte[8192];
				int n;

				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					position += n;

					if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MS) {
						reported = System.currentTimeMillis();
						lbm.sendBroadcast(progress(intent, position, length));
					}
				}
			} finally {
				in.close();
				out.close();
			}

			// Always sent at the end, so a 12-byte body with a Content-Length of 12 that never
			// reaches the interval still reports 12 of 12.
			lbm.sendBroadcast(progress(intent, position, length));
			lbm.sendBroadcast(reply(intent, "com.cyrevik.sudais.FileDownloader.broadcast.DOWNLOADED"));
		} catch (IOException e) {
			// Runs whether or not the output was opened, so a file already at TO_PATH is removed
			// when the request fails too.
			to.delete();

			Intent error = reply(intent, "com.cyrevik.sudais.FileDownloader.broadcast.ERROR");

			error.putExtra("com.cyrevik.sudais.extra.ERROR_MESSAGE", e.toString());
			lbm.sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
