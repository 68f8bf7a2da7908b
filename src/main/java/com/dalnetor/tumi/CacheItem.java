/*
 * Mutable record of one cache entry, defaulting to no path, not downloaded, READY and progress 0.
 */
package com.dalnetor.tumi;

/**
 * One cached audio file: where it is stored, whether it has been downloaded, its status and its
 * download progress.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String path = "";
	public boolean downloaded;
	public Status status = Status.READY;
	public int progress;

	/**
	 * Each call returns a new item, so no caller can alter a shared default.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
