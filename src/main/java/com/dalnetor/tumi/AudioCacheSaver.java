/*
 * Saves one registered cache map to its file on an IntentService worker thread while running in
 * the foreground. onCreate calls startForeground before any request is handled. onHandleIntent
 * looks up the map AudioCacheService holds for FILENAME, writes it, and broadcasts SAVED or ERROR
 * with FILENAME. AudioCacheUpdater calls the same startForeground, so both services show the same
 * notification id.
 */
package com.dalnetor.tumi;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file. It is started as
 * a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Puts the service in the foreground, as a service started with startForegroundService must. The
	 * notification goes when the service stops itself.
	 */
	static void startForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
		service.startForeground(R.id.audio_cache_update_notification, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}

		String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.FILENAME");
		// When no map is registered for the name, the result is ERROR and the file is not touched.
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if(cache != null) {
			try {
				// A write failure is printed, and the result stays ERROR.
				cache.write(this, fileName);
				result = "SAVED";
			}
			catch(IOException exception) {
				exception.printStackTrace();
			}
		}

		Intent broadcast = new Intent("com.dalnetor.tumi.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalnetor.tumi.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
