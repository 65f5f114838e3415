/*
 * Streams one HTTP download per request to a file on the worker thread. It refuses to overwrite
 * unless asked, rejects non-2xx answers and refused content types before any file is opened, then
 * copies the body in 64 KiB reads. A PROGRESS broadcast follows each read, and the stream ends on
 * end of input or cancellation. A partial file is deleted on cancel or on an I/O failure, and the
 * connection is always disconnected.
 */
package com.draviro.jordandev;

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
 * Downloads FROM_URI to TO_PATH off the main thread and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED with the extras of
 * the request.
 */
public class FileDownloader extends CacheTaskService {

	private static final String BROADCAST = "com.example.player.FileDownloader.broadcast.";

	public FileDownloader() {
		super("FileDownloader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.example.player.extra.TO_PATH"));
		// An existing file stops the request here unless OVERWRITE is true; nothing is deleted on
		// this path.
		if ( ! intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false) && file.exists()) {
			broadcastError(intent, "File already exists: " + file.getPath());
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(uri).openConnection();
			String accept = intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// A 404, for example, gives "HTTP 404 Not Found" as the message, and no file is
			// written.
			if (code < 200 || code >= 300) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// An error page in place of audio comes as a content type that the request refuses.
			String contentType = connection.getContentType();
			ArrayList <String > refused = intent.getStringArrayListExtra(
					"com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && refused != null) {
				for (String mimeType : refused) {
					// Matches by prefix, so a refused "text/html" also rejects "text/html;
					// charset=utf-8".
					if (contentType.toLowerCase().startsWith(mimeType)) {
						broadcastError(intent, "Unacceptable content type: " + contentType);
						return;
					}
				}
			}
			broadcast(reply(intent, BROADCAST + "DOWNLOADING"));
			// getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long bytes = 0;
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				int count;
				// Cancellation is checked before each read. A read that has started still finishes
				// and is written, and a stop ends the loop without an error.
				while ( ! cancelled && (count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					bytes += count;
					// With a 100000-byte body and a 65536-byte buffer there are at least two
					// reads, so at least two PROGRESS broadcasts; reads may return fewer bytes.
					broadcast(reply(intent, BROADCAST + "PROGRESS")
							.putExtra("com.example.player.extra.PROGRESS_BYTES", bytes)
							.putExtra("com.example.player.extra.TOTAL_BYTES", total));
				}
			}
			if (cancelled) {
				file.delete();
				broadcast(reply(intent, BROADCAST + "CANCELLED"));
			} else
				broadcast(reply(intent, BROADCAST + "DOWNLOADED"));
		} catch (IOException ex) {
			// Also reached when connecting fails before the file is opened, so with OVERWRITE true
			// an existing file at the path is deleted.
			file.delete();
			broadcastError(intent, ex.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void broadcastError(Intent intent, String message) {
		broadcast(reply(intent, BROADCAST + "ERROR")
				.putExtra("com.example.player.extra.ERROR_MESSAGE", message));
	}

}
