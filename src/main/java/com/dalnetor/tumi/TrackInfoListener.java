/*
 * A one-method callback through which a TrackInfo is handed over.
 */
package com.dalnetor.tumi;

public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
