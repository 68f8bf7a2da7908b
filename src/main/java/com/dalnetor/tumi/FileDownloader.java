/*
 * Runs HTTP downloads one after another on IntentService's single worker thread and takes CANCEL
 * requests on the main thread. onStartCommand records a cancel time per URI in cancelTimes, then
 * passes every intent on. onHandleIntent ignores CANCEL intents. For a download, it checks
 * isCancelled at the start, after each read and at the end. Every outcome is a local broadcast
 * built by result, so each event repeats the request's extras. A download sends DOWNLOADING, any
 * number of PROGRESS, then one of CANCELLED, DOWNLOADED or ERROR.
 */
package com.dalnetor.tumi;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports through local
 * broadcasts. The file is written beside TO_PATH first and moved there only when complete, so a
 * failed or cancelled download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST = "com.dalnetor.tumi.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.dalnetor.tumi.FileDownloader.action.CANCEL";
	private static final String EXTRA = "com.dalnetor.tumi.extra.";
	/**
	 * The minimum gap between PROGRESS broadcasts, so a fast download sends a few of them rather
	 * than one per 16 KiB read.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * The time of the latest CANCEL for each URI. A download requested at or before that time is
	 * cancelled; one requested later is not.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	/**
	 * Set in onCreate, which Android runs before any onStartCommand, so both threads see it set.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * CANCEL is taken here, on the main thread, so that it reaches a download already running on
	 * the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if(fromUri != null) {
				// A cancel without TIMESTAMP uses the current time, so it cancels every request
				// for that URI stamped up to now. A later cancel for the same URI replaces the
				// earlier one.
				this.cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
		}

		// The CANCEL intent is passed on too, which queues it for the worker; onHandleIntent drops
		// it there.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent intent) {
		Long cancelTime = this.cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
		// Example: a cancel stamped 1000 stops requests stamped 900 or 1000 but not 1100. A
		// request with no TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
		return cancelTime != null && intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		File target = new File(toPath);
		if(this.isCancelled(intent)) {
			this.broadcast(intent, "CANCELLED");
			return;
		}

		// Without OVERWRITE, an existing file counts as done and no request is made.
		if(!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
			this.broadcast(intent, "DOWNLOADED");
			return;
		}

		this.broadcast(intent, "DOWNLOADING");
		// Written beside the target, so the move at the end is a rename within the same directory.
		File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if(acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}

			int responseCode = connection.getResponseCode();
			// Any code outside 200–299, 3xx included, ends as ERROR carrying the code, the message
			// and the URI.
			if(responseCode < 200 || responseCode >= 300) {
				this.broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
				return;
			}

			String contentType = connection.getContentType();
			// Parameters are dropped, so "audio/mpeg; charset=x" compares as "audio/mpeg". A
			// missing Content-Type compares as the empty string.
			String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if(unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				this.broadcastError(intent, "Unacceptable type " + mimeType + ": " + fromUri);
				return;
			}

			// This is -1 when the server sends no length, and it is passed on unchanged in
			// TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			long lastProgressTime = 0;
			byte[] buffer = new byte[16384];
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				for(int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
					// Checked before each write, so a cancel stops the download within one buffer;
					// the finally block removes the partial .part file.
					if(this.isCancelled(intent)) {
						break;
					}

					out.write(buffer, 0, count);
					progressBytes += count;
					// lastProgressTime starts at 0, so the first chunk always sends a report; each
					// later report needs 250 ms since the previous one.
					if(System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = System.currentTimeMillis();
						Intent progress = this.result(intent, "PROGRESS");
						progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
						progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
						this.localBroadcastManager.sendBroadcast(progress);
					}
				}
			}

			// Both a break from the loop and a cancel that arrives after the last read end here.
			if(this.isCancelled(intent)) {
				this.broadcast(intent, "CANCELLED");
			}
			else if((target.exists() && !target.delete()) || !partFile.renameTo(target)) {
				this.broadcastError(intent, "Unable to write " + toPath);
			}
			else {
				this.broadcast(intent, "DOWNLOADED");
			}
		}
		catch(IOException | RuntimeException exception) {
			// Network, file and URL errors, and runtime errors such as a bad URI, all become ERROR
			// with the exception's text.
			this.broadcastError(intent, exception.toString());
		}
		finally {
			// Runs on every path, the early returns included. After a successful rename no .part
			// file is left, and delete just returns false.
			partFile.delete();
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A result broadcast that echoes the request's URI, path, cache file name and autoplay extras.
	 */
	private Intent result(Intent request, String event) {
		Intent intent = new Intent(BROADCAST + event);
		// Receivers must list CATEGORY_DEFAULT in their filter, because an intent matches only
		// filters that hold all of its categories.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		// Copied only when present, so a missing extra stays missing instead of becoming a null
		// entry.
		if(request.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
			intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent)request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		}

		return intent;
	}

	private void broadcast(Intent request, String event) {
		this.localBroadcastManager.sendBroadcast(this.result(request, event));
	}

	private void broadcastError(Intent request, String errorMessage) {
		Intent intent = this.result(request, "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
		this.localBroadcastManager.sendBroadcast(intent);
	}
}
