package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI over HTTP to TO_PATH, one request at a time, reporting
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR over local broadcasts that carry the
 * request's extras. The data goes to TO_PATH + ".part" and is renamed when complete, so a file at
 * TO_PATH is always whole, and is reported DOWNLOADED as it is unless OVERWRITE is set. A CANCEL
 * for a URI stops its running download and every queued request for it made no later than the
 * CANCEL's TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "com.zaldedex.Classic.Country.Music.extra.";
	private static final String CANCEL = "com.zaldedex.Classic.Country.Music.FileDownloader.action.CANCEL";

	/**
	 * Per URI, the TIMESTAMP of its latest CANCEL. It is written on the caller's thread and read
	 * on the worker's, hence the concurrent map.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/**
	 * Both are volatile: the worker sets them, and onStartCommand and onDestroy read them on the
	 * main thread.
	 */
	private volatile String currentURI;
	private volatile CancelHandle cancelHandle;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	private Intent broadcast(String result, Intent intent)
	{
		final Intent broadcast = new Intent("com.zaldedex.Classic.Country.Music.FileDownloader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every reply carries the request's own extras, so a receiver can tell which request it
		// reports.
		broadcast.putExtras(intent.getExtras());
		return broadcast;
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * CANCEL is taken here, on the caller's thread, because onHandleIntent runs only after the
	 * download before it finishes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (CANCEL.equals(intent.getAction())) {
			final String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromURI != null) {
				// A CANCEL without TIMESTAMP covers every request made up to the moment it
				// arrives.
				cancelTimes.put(fromURI, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
				// Read once, since the worker may clear the field between the check and the call.
				final CancelHandle handle = cancelHandle;
				if (fromURI.equals(currentURI) && handle != null) {
					handle.cancel();
				}
			}
		}
		// The CANCEL is still queued like any request, and onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Stops a download still running when the service goes away; the worker then reports
		// CANCELLED.
		final CancelHandle handle = cancelHandle;
		if (handle != null) {
			handle.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (CANCEL.equals(intent.getAction())) {
			// CANCEL was handled in onStartCommand.
			return;
		}
		final String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
		final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// A missing or empty source or destination is an error before anything is opened.
		if (fromURI == null || fromURI.length() <= 0 || toPath == null || toPath.length() <= 0) {
			send(broadcast("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", "No source or destination"));
			return;
		}
		final CancelHandle handle = new DownloadMonitor();
		// The handle is set before currentURI, and cancelTimes is read after both. A CANCEL
		// arriving in between is caught either by onStartCommand or by the check below.
		cancelHandle = handle;
		currentURI = fromURI;
		final Long cancelTime = cancelTimes.get(fromURI);
		// A request without TIMESTAMP counts as made at 0, so any recorded CANCEL for its URI
		// stops it. A CANCEL stamped 1000 stops requests stamped 1000 or 900, not 1100.
		if (cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0)) {
			handle.cancel();
		}
		final File file = new File(toPath);
		final File part = new File(toPath + ".part");
		try {
			// An existing file at TO_PATH is left untouched and reported DOWNLOADED unless
			// OVERWRITE is set.
			if (!handle.isCancelled() && (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists())) {
				download(fromURI, part, intent, handle);
				// The rename happens only when not cancelled, so a partial copy never reaches
				// TO_PATH. A failed rename is reported as an error.
				if (!handle.isCancelled() && !part.renameTo(file)) {
					throw new IOException("Unable to write " + toPath);
				}
			}
			if (handle.isCancelled()) {
				part.delete();
				send(broadcast("CANCELLED", intent));
			} else {
				send(broadcast("DOWNLOADED", intent));
			}
		} catch (IOException e) {
			// The .part file is removed on any error, so the next attempt starts from nothing.
			part.delete();
			send(broadcast("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		}
		// Cleared after each request, so a later CANCEL cannot reach a finished download.
		currentURI = null;
		cancelHandle = null;
	}

	/**
	 * Copies the reply into part, sending PROGRESS at most twice a second, until done or
	 * cancelled. A reply other than 200 or of an unacceptable MIME type is an error.
	 */
	private void download(String fromURI, File part, Intent intent, CancelHandle handle) throws IOException
	{
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromURI).openConnection();
		try {
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request. Any status but 200 is an error, before a byte is
			// written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromURI);
			}
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				for (String mimeType : unacceptable) {
					// A prefix match: "text/" rejects every text type, and "text/html" also
					// rejects "text/html; charset=utf-8".
					if (type.startsWith(mimeType)) {
						throw new IOException("Unacceptable type " + type + " for " + fromURI);
					}
				}
			}
			final String length = connection.getHeaderField("Content-Length");
			// TOTAL_BYTES is 0 when the server sends no length.
			final long total = length != null ? Long.parseLong(length) : 0;
			send(broadcast("DOWNLOADING", intent));
			// The folders above TO_PATH may not exist yet.
			part.getParentFile().mkdirs();
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(part);
			try {
				final byte[] buffer = new byte[16384];
				long written = 0;
				long lastProgress = 0;
				int count;
				// Cancel is checked between reads, so it takes effect within one 16 KiB buffer.
				while (!handle.isCancelled() && (count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					written += count;
					// lastProgress starts at 0, so the first chunk always reports. After that at
					// most one PROGRESS goes out per 500 ms.
					if (SystemClock.elapsedRealtime() - lastProgress >= 500) {
						lastProgress = SystemClock.elapsedRealtime();
						send(broadcast("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", written)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
