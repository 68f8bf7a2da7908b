/*
 * Keeps cache entries in an access-ordered LinkedHashMap guarded by the instance lock. Each setter
 * creates a missing entry through obtain and changes it under the lock. It then calls trim, which
 * evicts the eldest entries beyond keepAliveCount and deletes their downloaded files. read and
 * write store the map as a JSON object with an items array. write puts the least recently used
 * entry first, so a later read restores the same order. merge folds another map in.
 */
package com.dalnetor.tumi;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio files, keyed by the URI they were downloaded from. All access is synchronized,
 * since the downloader, loader and updater threads reach maps that the service also uses. The map
 * keeps access order: past keepAliveCount entries the least recently used one is dropped, and its
 * downloaded file is deleted. Listeners are called outside the lock.
 */
public class AudioCacheMap {
	/**
	 * Has keepAliveCount 0, so any setter on it ends with trim emptying it again.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	interface DeleteListener {
		void onFileDeleted(String key, String uri, boolean success);
	}

	volatile AudioCacheManager.StatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final int keepAliveCount;
	/**
	 * The third constructor argument true makes iteration run from least to most recently
	 * accessed. get and put both count as access, but containsKey does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int keepAliveCount, DeleteListener deleteListener) {
		this.keepAliveCount = keepAliveCount;
		this.deleteListener = deleteListener;
	}

	/**
	 * A missing key yields a fresh default item that is not stored, so changing it has no effect
	 * on the map. A present key becomes the most recently used, and this also happens through
	 * getStatus, isDownloaded and getPath.
	 */
	public synchronized CacheItem get(String key) {
		CacheItem item = this.items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String key) {
		return this.items.containsKey(key);
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return this.get(key).status;
	}

	public void setStatus(String key, CacheItem.Status status) {
		this.setProgressAndStatus(key, -1, status);
	}

	public void setProgress(String key, int progress) {
		synchronized(this) {
			this.obtain(key).progress = progress;
		}

		this.trim();
	}

	/**
	 * A negative progress leaves the progress as it is. Only a status that changes is reported.
	 */
	public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
		boolean changed;
		synchronized(this) {
			CacheItem item = this.obtain(key);
			if(progress >= 0) {
				item.progress = progress;
			}

			// Example: setting DOWNLOADING on an entry already DOWNLOADING reports nothing. A new
			// entry starts as READY, so setting READY on it reports nothing either.
			changed = item.status != status;
			item.status = status;
		}

		// The listener is read once into a local, so a concurrent change of the field cannot swap
		// it between the null check and the call.
		AudioCacheManager.StatusListener listener = this.statusListener;
		if(changed && listener != null) {
			listener.onStatusChanged(key, status);
		}

		this.trim();
	}

	public void setDownloaded(String key, boolean downloaded) {
		synchronized(this) {
			this.obtain(key).downloaded = downloaded;
		}

		this.trim();
	}

	public synchronized boolean isDownloaded(String key) {
		return this.get(key).downloaded;
	}

	public synchronized String getPath(String key) {
		return this.get(key).path;
	}

	public void setPath(String key, String path) {
		synchronized(this) {
			this.obtain(key).path = path;
		}

		this.trim();
	}

	/**
	 * The name of the key's file, without its folder; "" when it has none.
	 */
	public String getFileName(String key) {
		return new File(this.getPath(key)).getName();
	}

	/**
	 * The folder on external storage that holds the downloaded files.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "tumi/audio").getAbsolutePath();
	}

	/**
	 * A file in the cache folder named from the key: its last path segment, made safe for a file
	 * name, behind the key's hash so that equal names from other places do not collide.
	 */
	public String generatePath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(this.getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * Copies the other map's entries into this one; where both hold a key, the other's wins.
	 */
	public void merge(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		synchronized(other) {
			// Entries are copied under other's lock and put under this lock, so the two locks are
			// never held at once. The CacheItem objects themselves are put here, not copies, so a
			// change through either map shows in both.
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}

		synchronized(this) {
			for(Map.Entry<String, CacheItem> entry : entries) {
				// In access order, put moves an existing key to the most recent end, so merged
				// keys count as the newest and are the last ones trim drops.
				this.items.put(entry.getKey(), entry.getValue());
			}
		}

		this.trim();
	}

	/**
	 * Callers hold the lock. A new entry starts as READY with path "", and the trim that follows
	 * may evict it at once or evict another entry to make room.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = this.items.get(key);
		if(item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}

		return item;
	}

	/**
	 * Drops the least recently used entries past keepAliveCount, deleting their downloaded files.
	 */
	private void trim() {
		List<Map.Entry<String, CacheItem>> dropped = new ArrayList<Map.Entry<String, CacheItem>>();
		synchronized(this) {
			Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
			// Removing through the iterator avoids a ConcurrentModificationException, and the size
			// check stops the loop once the map is back at keepAliveCount. Example: with
			// keepAliveCount 2 and keys A and B, adding C drops A unless A was accessed after B.
			while(this.items.size() > this.keepAliveCount && iterator.hasNext()) {
				dropped.add(iterator.next());
				iterator.remove();
			}
		}

		// Files are deleted after the lock is released. An entry is reported only when it was
		// downloaded and has a path, and a file that is already gone counts as a success.
		for(Map.Entry<String, CacheItem> entry : dropped) {
			CacheItem item = entry.getValue();
			if(item.downloaded && item.path.length() > 0) {
				File file = new File(item.path);
				boolean success = !file.exists() || file.delete();
				DeleteListener listener = this.deleteListener;
				if(listener != null) {
					listener.onFileDeleted(entry.getKey(), item.path, success);
				}
			}
		}
	}

	/**
	 * Reads a cache file from app-private storage. A missing file throws FileNotFoundException, and
	 * content that is not a cache file an IOException.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		StringBuilder text = new StringBuilder();
		// openFileInput throws FileNotFoundException for a missing file before the JSON try, so it
		// reaches the caller unwrapped. Lines are joined with no separator, which suits the single
		// line that write produces.
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
			for(String line = reader.readLine(); line != null; line = reader.readLine()) {
				text.append(line);
			}
		}

		// Entries go straight into items and bypass trim, so a file with more entries than
		// keepAliveCount loads whole until the next setter trims it.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheKeepAliveCount(), null);
		try {
			JSONArray array = new JSONObject(text.toString()).getJSONArray("items");
			for(int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.path = json.optString("path", "");
				item.downloaded = json.optBoolean("downloaded");
				// An absent status means READY. An unknown name makes valueOf throw
				// IllegalArgumentException, and an entry without "key" throws a JSONException;
				// both are wrapped as IOException.
				item.status = CacheItem.Status.valueOf(json.optString("status", CacheItem.Status.READY.name()));
				item.progress = json.optInt("progress");
				cache.items.put(json.getString("key"), item);
			}
		}
		catch(JSONException | IllegalArgumentException exception) {
			throw new IOException(exception);
		}

		return cache;
	}

	/**
	 * Writes the entries to a file in app-private storage, least recently used first.
	 */
	void write(Context context, String fileName) throws IOException {
		JSONArray array = new JSONArray();
		try {
			synchronized(this) {
				// Only the JSON building holds the lock, and the file is written after the lock is
				// released.
				for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
							.put("downloaded", item.downloaded).put("status", item.status.name()).put("progress", item.progress));
				}
			}

			try(OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch(JSONException exception) {
			throw new IOException(exception);
		}
	}
}
