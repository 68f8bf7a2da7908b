/*
 * Starts one cache download per call and follows it through local broadcasts. load registers a
 * receiver for the item, then starts AudioCacheService with DOWNLOAD and FROM_URI set to the
 * item's location. The receiver passes each status to the listener. It unregisters itself on an
 * ERROR or CANCELLED status, and on a DOWNLOADED or ALREADY_IN_CACHE broadcast.
 */
package com.dalnetor.tumi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Fetches an item's audio into the cache through AudioCacheService and reports on it from the
 * service's broadcasts for the item's URI, until the file is there or the fetch has failed.
 */
public class AudioItemLoader {
	private static final String BROADCAST = "com.dalnetor.tumi.AudioCache.broadcast.";
	private static final String EXTRA = "com.dalnetor.tumi.extra.";

	interface LoadListener {
		void onLoaded(PlaylistResult result);

		/**
		 * A negative code ends the load: -1 for an error, -3 for a cancel. Otherwise the code is
		 * the ordinal of the item's new CacheItem.Status.
		 */
		void onStatus(String message, int code);
	}

	private final Context context;

	public AudioItemLoader(Context context) {
		this.context = context;
	}

	public void load(final AudioItem item, final LoadListener listener) {
		final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if((BROADCAST + "STATUS_CHANGE").equals(action)) {
					// Status broadcasts name their file in FILE, and the others in FROM_URI.
					// Broadcasts for other items are ignored.
					if(!item.location.equals(intent.getStringExtra(EXTRA + "FILE"))) {
						return;
					}

					// valueOf throws if STATUS is missing or names no constant.
					CacheItem.Status status = CacheItem.Status.valueOf(intent.getStringExtra(EXTRA + "STATUS"));
					if(status == CacheItem.Status.ERROR) {
						localBroadcastManager.unregisterReceiver(this);
						listener.onStatus(context.getString(R.string.unable_to_fetch, item.title), -1);
					}
					else if(status == CacheItem.Status.CANCELLED) {
						localBroadcastManager.unregisterReceiver(this);
						listener.onStatus(context.getString(R.string.fetch_cancelled, item.title), -3);
					}
					else {
						// Example: DOWNLOADING gives onStatus("DOWNLOADING", 2), since READY
						// through DOWNLOADED are ordinals 0 to 3.
						listener.onStatus(status.name(), status.ordinal());
					}
				}
				else if(item.location.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
					localBroadcastManager.unregisterReceiver(this);
					listener.onLoaded(new PlaylistResult(intent.getStringExtra(EXTRA + "TO_PATH")));
				}
			}
		};
		IntentFilter filter = new IntentFilter(BROADCAST + "STATUS_CHANGE");
		filter.addAction(BROADCAST + "DOWNLOADED");
		filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the service starts, so no broadcast for this load can
		// arrive before it listens. Every call registers its own receiver, so two loads of one
		// item each get the same broadcasts.
		localBroadcastManager.registerReceiver(receiver, filter);

		Intent intent = new Intent("com.dalnetor.tumi.AudioCache.action.DOWNLOAD", null, this.context, AudioCacheService.class);
		intent.putExtra(EXTRA + "FROM_URI", item.location);
		this.context.startService(intent);
	}
}
