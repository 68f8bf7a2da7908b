/*
 * Holds a playlist's metadata and items, with two ways to fill one. PlaylistStorage round-trips a
 * Playlist through a one-line JSON file that carries a save timestamp. PlaylistExpander builds a
 * Playlist from parallel arrays. Both move through LoadState: they start PENDING, go RUNNING on
 * load, save or expand, and end DONE, or FAILED for storage. A CANCELLED set from another thread
 * is never overwritten, so a caller that polls isCancelled sees it stick.
 */
package com.dalnetor.tumi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of audio items.
 */
public class Playlist {
	public final String id;
	public final String name;
	public String description;
	public String image;
	public String category;
	/** The track type of items that name none. */
	public String trackType;
	/**
	 * Filled in order. The list itself is never replaced, so both helpers add to it directly.
	 */
	public final List<AudioItem> items = new ArrayList<AudioItem>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads and writes a playlist as a JSON file in app-private storage. The state may be set to
	 * CANCELLED from another thread, which stops a load that is under way.
	 */
	public static class PlaylistStorage {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile, so the read loop in load sees a CANCELLED written by another thread.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException and a read error IOException; content that is
		 * not a playlist ends FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			this.state = LoadState.RUNNING;
			StringBuilder text = new StringBuilder();
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
				// Checking isCancelled on each line lets a cancel stop a long read early. Lines
				// are joined without separators, which keeps intact the compact JSON that save
				// writes.
				for(String line = reader.readLine(); line != null && !this.isCancelled(); line = reader.readLine()) {
					text.append(line);
				}
			}
			catch(IOException exception) {
				// The state is set before the exception is rethrown, so a caller that catches it
				// already sees FAILED, or CANCELLED if that came first.
				this.finish(LoadState.FAILED);
				throw exception;
			}

			try {
				JSONObject json = new JSONObject(text.toString());
				// id, items and timestamp are required: getString, getJSONArray and getLong throw
				// when they are missing, and the load ends FAILED. Every other field falls back to
				// null.
				Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
				playlist.description = json.optString("description", null);
				playlist.image = json.optString("image", null);
				playlist.category = json.optString("category", null);
				playlist.trackType = json.optString("trackType", null);
				JSONArray items = json.getJSONArray("items");
				for(int i = 0; i < items.length(); i++) {
					JSONObject itemJson = items.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.title = itemJson.optString("title", null);
					item.description = itemJson.optString("description", null);
					item.location = itemJson.optString("location", null);
					item.trackType = itemJson.optString("trackType", null);
					playlist.items.add(item);
				}

				this.timestamp = json.getLong("timestamp");
				// The playlist is published only after every field has parsed, so a failed parse
				// leaves the earlier playlist in place.
				this.playlist = playlist;
				this.finish(LoadState.DONE);
			}
			catch(JSONException exception) {
				// Unlike read errors, bad content is not rethrown; callers learn of it through
				// isFailed.
				this.finish(LoadState.FAILED);
			}
		}

		/**
		 * Needs a playlist, from the constructor or from an earlier load. JSONObject.put with a
		 * null value removes the key, so null fields are left out of the file and read back as
		 * null through load's fallbacks.
		 */
		public void save(Context context, String filename) throws IOException {
			this.state = LoadState.RUNNING;
			try {
				JSONArray items = new JSONArray();
				for(AudioItem item : this.playlist.items) {
					items.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("location", item.location).put("trackType", item.trackType));
				}

				// Taken before writing, so the same value is stored in the file and kept in
				// timestamp.
				this.timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("id", this.playlist.id).put("name", this.playlist.name)
						.put("description", this.playlist.description).put("image", this.playlist.image)
						.put("category", this.playlist.category).put("trackType", this.playlist.trackType)
						.put("timestamp", this.timestamp).put("items", items);
				// MODE_PRIVATE replaces any earlier content of the file.
				try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}

				this.finish(LoadState.DONE);
			}
			catch(JSONException | IOException exception) {
				this.finish(LoadState.FAILED);
				// JSONException is wrapped, so callers only have to handle IOException.
				throw exception instanceof IOException ? (IOException)exception : new IOException(exception);
			}
		}

		/**
		 * The playlist last loaded or given; null before a load succeeds.
		 */
		public Playlist createPlaylist(Context context) {
			return this.playlist;
		}

		/** A cancel that came first is kept. */
		private void finish(LoadState result) {
			if(!this.isCancelled()) {
				this.state = result;
			}
		}

		public boolean isPending() {
			return this.state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return this.state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return this.state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return this.state == LoadState.FAILED;
		}
	}

	/**
	 * Builds a playlist from parallel arrays of files, titles, descriptions and track types. An
	 * item whose track type is empty takes the expander's.
	 */
	public static class PlaylistExpander {
		private final Playlist playlist;
		public String description;
		public String image;
		public String category;
		public String trackType;
		private volatile PlaylistStorage.LoadState state = PlaylistStorage.LoadState.PENDING;

		public PlaylistExpander(String id, String name) {
			this.playlist = new Playlist(id, name);
		}

		/**
		 * May be called more than once, and each call appends to the same playlist. Set trackType
		 * before calling, because items read it here and not in toPlaylist. Example: files {a, b},
		 * titles {A}, descriptions {} and trackTypes {""} give (a, A, "", trackType) and (b, b,
		 * "", trackType).
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancelled expander stays cancelled and adds nothing.
			if(this.isCancelled()) {
				return this;
			}

			this.state = PlaylistStorage.LoadState.RUNNING;
			// files sets the number of items; the shorter arrays fill the rest with fallbacks.
			for(int i = 0; i < files.length && !this.isCancelled(); i++) {
				AudioItem item = new AudioItem();
				item.location = files[i];
				item.title = i < titles.length ? titles[i] : files[i];
				item.description = i < descriptions.length ? descriptions[i] : "";
				item.trackType = i < trackTypes.length && trackTypes[i].length() > 0 ? trackTypes[i] : this.trackType;
				this.playlist.items.add(item);
			}

			// A cancel during the loop keeps the items added so far and keeps the state CANCELLED.
			if(!this.isCancelled()) {
				this.state = PlaylistStorage.LoadState.DONE;
			}

			return this;
		}

		/**
		 * Null when cancelled or when nothing was added.
		 */
		public Playlist toPlaylist() {
			// Returns the expander's own Playlist, not a copy, so a later expand adds to it. The
			// metadata is copied again on each call.
			if(this.isCancelled() || this.playlist.items.isEmpty()) {
				return null;
			}

			this.playlist.description = this.description;
			this.playlist.image = this.image;
			this.playlist.category = this.category;
			this.playlist.trackType = this.trackType;
			return this.playlist;
		}

		public void cancel() {
			this.state = PlaylistStorage.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return this.state == PlaylistStorage.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return this.state == PlaylistStorage.LoadState.PENDING;
		}

		public boolean isRunning() {
			return this.state == PlaylistStorage.LoadState.RUNNING;
		}
	}
}
