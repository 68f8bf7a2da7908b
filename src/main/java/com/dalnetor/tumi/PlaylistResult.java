/*
 * Holds one value, the path, set once in the constructor and never changed.
 */
package com.dalnetor.tumi;

/**
 * The outcome of loading a playlist item: where its audio now lies on this device.
 */
public class PlaylistResult {
	public final String path;

	public PlaylistResult(String path) {
		this.path = path;
	}
}
