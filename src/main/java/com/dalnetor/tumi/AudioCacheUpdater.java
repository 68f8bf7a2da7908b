/*
 * Marks one key as downloaded in a named cache file on an IntentService worker thread, in the
 * foreground like AudioCacheSaver. Only the SET_DOWNLOADED action is handled, and any other intent
 * is ignored without a broadcast. After updating and writing the map, it broadcasts SAVED or ERROR
 * and copies every extra of the request into the broadcast.
 */
package com.dalnetor.tumi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the map registered
 * under AUDIO_CACHE_FILENAME, else the one in that file, else a new one, is updated and written
 * to the file. The result broadcast carries KEY, PATH and the other extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null || !"com.dalnetor.tumi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}

		String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dalnetor.tumi.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if(cache == null) {
				try {
					// A corrupt file throws an IOException other than FileNotFoundException and
					// ends in ERROR without a write. Only a missing file starts a new, empty map.
					cache = AudioCacheMap.read(this, fileName);
				}
				catch(FileNotFoundException exception) {
					cache = new AudioCacheMap(AudioCacheService.getCacheKeepAliveCount(), null);
				}
			}

			// Each setter trims. On a registered map, setStatus also tells the map's status
			// listener when the status changes.
			cache.setPath(key, intent.getStringExtra("com.dalnetor.tumi.extra.PATH"));
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.write(this, fileName);
		}
		catch(IOException exception) {
			exception.printStackTrace();
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.dalnetor.tumi.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
