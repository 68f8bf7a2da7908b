/*
 * Declares the callback through which AudioCacheMap reports an entry's changed status.
 */
package com.dalnetor.tumi;

/**
 * What AudioCacheService offers to the rest of the app: the statuses of the cached audio files.
 */
public interface AudioCacheManager {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
