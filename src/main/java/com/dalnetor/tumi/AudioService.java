/*
 * Holds one static playlist reference that each hand-over call overwrites. Being volatile, the
 * latest reference is visible to any thread.
 */
package com.dalnetor.tumi;

/**
 * The playback side of the app, of which only the playlist hand-over is here: it keeps the
 * playlist that the playlist service last loaded or expanded.
 */
public class AudioService {
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
