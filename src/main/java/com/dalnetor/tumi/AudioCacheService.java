/*
 * Keeps the in-memory AudioCacheMap for the currently selected cache file and coordinates the
 * background services that download, save, load and update it. Requests arrive either as
 * start-command intents or as direct calls through the binder. Work is handed to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by intent, and their replies come back
 * through four local-broadcast receivers registered in onCreate. Every status change reported by
 * the current map stamps lastChangeTime and is rebroadcast locally, and a matching save reply
 * stamps lastSaveTime, so comparing the two decides whether a save is needed. A static registry
 * shares maps by cache file name, and a foreground notification is held while activeDownloadCount
 * is above zero.
 */
package com.dalnetor.tumi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Passed as the first constructor argument to every AudioCacheMap this service creates, by way
	 * of getCacheKeepAliveCount.
	 */
	private static final int DEFAULT_KEEP_ALIVE_COUNT = 1024;

	/**
	 * Name of the cache file a plain load was last started for. loadFile ignores a repeat request
	 * for the same name until a loader reply or onDestroy resets it to empty.
	 */
	private String loadingFileName;
	/**
	 * Name of the cache file a save is in flight for. startSaving refuses the same name again, and
	 * saver replies only take effect when their file name equals it.
	 */
	private String savingFileName;
	/**
	 * Raised once by showNotification on each downloadFile call that is not already pending, and
	 * lowered by onDownloadFinished. The foreground notification is removed when it reaches zero.
	 */
	private int activeDownloadCount;
	LocalBroadcastManager localBroadcastManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Source URIs whose download was started here or reported as in progress. The set is null
	 * rather than empty when nothing is pending, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	/**
	 * A cache file to load once the running save ends. Each saver reply that matches
	 * savingFileName loads it and then clears it.
	 */
	private String pendingFileName;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Map for currentFileName. It is replaced by setCurrentFile and mergeCache and set to null in
	 * onDestroy, so most public methods check it for null.
	 */
	private AudioCacheMap cacheMap;

	/**
	 * Static registry of maps keyed by cache file name, shared by every instance of the service.
	 * registerCache creates it lazily, so it is null until the first registration.
	 */
	private static Map<String, AudioCacheMap> cacheInstances;
	/**
	 * Empty means no cache file has been chosen yet; switchToFile handles that case by adopting
	 * the target file and keeping the items already gathered.
	 */
	private String currentFileName = "";
	/**
	 * Wall-clock milliseconds of the latest status change or merge. It is compared with
	 * lastSaveTime by hasUnsavedChanges.
	 */
	private long lastChangeTime;
	/**
	 * Wall-clock milliseconds at which the last matching SAVED reply arrived from the saver.
	 */
	private long lastSaveTime;
	/**
	 * Optional extra listener. When it is non-null, it receives each status change after the local
	 * broadcast has been sent.
	 */
	private AudioCacheManager.StatusListener listener;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Keep-alive count used for every map this service creates.
	 */
	static int getCacheKeepAliveCount() {
		return DEFAULT_KEEP_ALIVE_COUNT;
	}

	/**
	 * Turns the map's own file-deletion reports into a DELETED broadcast on success, or an ERROR
	 * broadcast whose message is the formatted unable_to_delete_file string holding the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(String key, String uri, boolean success) {
			if(success) {
				AudioCacheService.this.broadcastDeleted(key, uri);
			}
			else {
				AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, uri));
			}
		}
	};

	/**
	 * Attached to whichever map becomes current. Each change stamps lastChangeTime, so the next
	 * saveCacheIfChanged starts a save. It also sends STATUS_CHANGE with the status name and item
	 * key.
	 */
	private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.dalnetor.tumi.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.dalnetor.tumi.extra.STATUS", status.name());
			intent.putExtra("com.dalnetor.tumi.extra.FILE", key);
			AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
			if(AudioCacheService.this.listener != null) {
				AudioCacheService.this.listener.onStatusChanged(key, status);
			}
		}
	};


	/**
	 * Gives the service a map before onCreate runs. That map has no statusListener until onCreate
	 * attaches one.
	 */
	public AudioCacheService() {
		super();
		this.currentFileName = "";
		this.pendingFileName = "";
		this.cacheMap = new AudioCacheMap(AudioCacheService.getCacheKeepAliveCount(), this.deleteListener);
	}

	/**
	 * Every call counts as one more active download. Calling startForeground with the same
	 * notification id replaces the notification already shown rather than adding one.
	 */
	private void showNotification(Notification notification) {
		++this.activeDownloadCount;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Used when a download finishes for a cache file other than the current one. It hands the
	 * result to AudioCacheUpdater so that file's record can be marked downloaded. A null or empty
	 * file name, key or path drops the request silently.
	 */
	private void updateDownloaded(String audioCacheFileName, String key, String uri, Intent intent) {
		if(audioCacheFileName != null && !audioCacheFileName.isEmpty() && key != null && !key.isEmpty() && uri != null && !uri.isEmpty()) {
			Intent updateIntent = new Intent("com.dalnetor.tumi.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
			if(intent != null) {
				// The downloader reply's extras are copied first, so keys such as AUTOPLAY and
				// AUTOPLAY_INTENT travel along. The three explicit extras written after this
				// overwrite any clash.
				updateIntent.putExtras(intent.getExtras());
			}

			updateIntent.putExtra("com.dalnetor.tumi.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
			updateIntent.putExtra("com.dalnetor.tumi.extra.KEY", key);
			updateIntent.putExtra("com.dalnetor.tumi.extra.PATH", uri);
			ContextCompat.startForegroundService(this, updateIntent);
		}
	}

	/**
	 * A non-null map is stored under the name, and a null map removes that name's entry. A null or
	 * empty name does nothing.
	 */
	public static void registerCache(String fileName, AudioCacheMap cacheMap) {
		if(fileName != null && fileName.length() > 0) {
			if(AudioCacheService.cacheInstances == null) {
				AudioCacheService.cacheInstances = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if(AudioCacheService.cacheInstances != null) {
				if(cacheMap != null) {
					AudioCacheService.cacheInstances.put(fileName, cacheMap);
					return;
				}

				AudioCacheService.cacheInstances.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for a name never registered, or when nothing has been
	 * registered yet.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap cache = null;
		if(fileName != null && fileName.length() > 0 && AudioCacheService.cacheInstances != null) {
			cache = AudioCacheService.cacheInstances.get(fileName);
		}

		return cache;
	}

	/**
	 * This code only ever sets the flag to true, and preloadFile reads it.
	 */
	private static void markNotFound(Context context, String fileName) {
		// The flag is stored under the key "notfound_" plus the file name in the private
		// "AudioCacheService" preferences. A null or empty name writes nothing, and apply writes
		// in the background.
		if(fileName != null && fileName.length() > 0) {
			SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under the name before the saver starts, because the intent carries
	 * only the file name, so the map can be found by getCache with that name.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		// A second request for the name already being saved is dropped until a saver reply clears
		// savingFileName.
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(this.savingFileName)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCache(fileName, cache);
			saverIntent.putExtra("com.dalnetor.tumi.extra.FILENAME", fileName);
			this.savingFileName = fileName;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * When no map is registered for the name, a fresh empty map is created, registered and sent
	 * for loading, and the LOADED reply later calls this again with retainPreviousCache set to
	 * true. When a map is registered, it takes over both listeners and becomes current.
	 */
	private void setCurrentFile(String fileName, boolean retainPreviousCache) {
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		if(cache == null) {
			this.cacheMap = new AudioCacheMap(AudioCacheService.getCacheKeepAliveCount(), this.deleteListener);
			this.cacheMap.statusListener = this.statusListener;
			AudioCacheService.registerCache(fileName, this.cacheMap);
			this.loadFile(fileName);
		}
		else {
			cache.deleteListener = this.deleteListener;
			cache.statusListener = this.statusListener;
			// With retainPreviousCache set, the outgoing map's items are merged into the target.
			// switchToFile passes true only when no file was selected, so items gathered before
			// any file choice carry over.
			if(retainPreviousCache && this.cacheMap != null && cache != this.cacheMap) {
				cache.merge(this.cacheMap);
			}

			this.cacheMap = cache;
		}

		// Set last, even while the load is still running, so that the loader receiver accepts a
		// later LOADED reply for this name.
		this.currentFileName = fileName;
	}

	/**
	 * Handles a preload reply with MERGE_AND_DELETE. The other file's registered map absorbs the
	 * current map and becomes current under the current name. The other file is then deleted from
	 * disk, flagged as not found and dropped from the registry. Returns false when the name is
	 * empty, equals the current file, or has no registered map.
	 */
	private boolean mergeCache(String fileName) {
		if(fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFileName)) {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if(cache == null) {
				return false;
			}

			if(cache != null) {
				cache.deleteListener = this.deleteListener;
				cache.statusListener = this.statusListener;
				if(cache != this.cacheMap && this.cacheMap != null) {
					cache.merge(this.cacheMap);
				}

				this.cacheMap = cache;
				// Registered again under the current file name, because the current map object has
				// just changed.
				AudioCacheService.registerCache(this.currentFileName, this.cacheMap);
			}

			File audioCache = this.getFileStreamPath(fileName);
			String filePath = audioCache.getAbsolutePath();
			// Looks in the app's private files directory through getFileStreamPath.
			if(audioCache.exists()) {
				// The merged cache file is removed; the result is ignored.
				new DeleteFileTask(new DeleteFileTask.Callback() {
					@Override
					public final void onFinished(boolean success) {
					}
				}).execute(filePath);
			}

			// The flag makes preloadFile skip this name from now on, since its data now lives in
			// the current file.
			AudioCacheService.markNotFound(this, fileName);
			if(fileName != null && fileName.length() > 0 && AudioCacheService.cacheInstances != null) {
				AudioCacheService.cacheInstances.remove(fileName);
			}

			return true;
		}

		return false;
	}

	/**
	 * Starts a save of the current map only when a change is newer than the last save.
	 */
	private void saveCacheIfChanged() {
		if(this.hasUnsavedChanges()) {
			this.startSaving(this.currentFileName, this.cacheMap);
		}
	}

	/**
	 * Starts the loader with startService rather than as a foreground service. A repeat request
	 * for the name already loading is ignored.
	 */
	final void loadFile(String fileName) {
		if(fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.dalnetor.tumi.extra.FILENAME", fileName);
			this.loadingFileName = fileName;
			this.startService(loaderIntent);
			// A file queued to load after the running save is now being loaded directly, so it is
			// dropped from the queue to avoid loading it twice.
			if(fileName.equals(this.pendingFileName)) {
				this.pendingFileName = "";
			}
		}
	}

	/**
	 * Like the other item setters, this does nothing when no map is present, which is the case
	 * after onDestroy.
	 */
	public final void setItemProgress(String key, int progress) {
		if(this.cacheMap != null) {
			this.cacheMap.setProgress(key, progress);
		}
	}

	public final void setItemProgressState(String key, int progress, CacheItem.Status status) {
		if(this.cacheMap != null) {
			this.cacheMap.setProgressAndStatus(key, progress, status);
		}
	}

	public final void setItemStatus(String key, CacheItem.Status status) {
		if(this.cacheMap != null) {
			this.cacheMap.setStatus(key, status);
		}
	}

	/**
	 * Reports a request that was answered from the existing local copy, without starting a
	 * download.
	 */
	private void broadcastAlreadyInCache(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.dalnetor.tumi.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalnetor.tumi.extra.FROM_URI", from);
		intent.putExtra("com.dalnetor.tumi.extra.TO_PATH", to);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.dalnetor.tumi.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalnetor.tumi.extra.FROM_URI", from);
		intent.putExtra("com.dalnetor.tumi.extra.TO_PATH", to);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The flag becomes the item's downloaded state in the current map.
	 */
	public final void setItemFlag(String key, boolean flag) {
		if(this.cacheMap != null) {
			this.cacheMap.setDownloaded(key, flag);
		}
	}

	/**
	 * The comparison is strict, so a change and a save stamped in the same millisecond count as
	 * saved.
	 */
	private boolean hasUnsavedChanges() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Returns true when the URI is already pending, already present locally, or was handed to the
	 * downloader. Returns false for a null or empty name, a missing map, or unavailable storage.
	 * Each call that gets past the pending check adds one to activeDownloadCount, which is
	 * balanced at once on early exits or later by a downloader or updater reply.
	 */
	public final boolean downloadFile(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if(this.isPendingDownload(fileName)) {
			return true;
		}

		// The notification is shown before any check, so every exit after this point must call
		// onDownloadFinished to keep the count balanced.
		this.showNotification(this.getNotificationBuilder().setContentText("").build());

		if(this.cacheMap != null && fileName != null && fileName.length() > 0) {
			// The stored path is used only if the file still exists; otherwise the code falls
			// through and downloads again.
			if(!overwrite && this.cacheMap.isDownloaded(fileName)) {
				String localUri = this.cacheMap.getPath(fileName);
				if(new File(localUri).exists()) {
					this.cacheMap.setStatus(fileName, CacheItem.Status.READY);
					this.broadcastAlreadyInCache(fileName, localUri);
					this.onDownloadFinished();
					return true;
				}
			}
			
			if(StorageUtils.isStorageAvailable()) {
				this.cacheMap.setStatus(fileName, CacheItem.Status.QUEUED);
				String cacheDirectory = this.cacheMap.getDirectory();
				// The result of mkdirs is not checked, and the call changes nothing when the
				// directory already exists.
				new File(cacheDirectory).mkdirs();
				// The generated path is stored in the map first, so TO_PATH below reads back the
				// same value the map now holds.
				String localUri = this.cacheMap.generatePath(fileName);
				this.cacheMap.setPath(fileName, localUri);
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.dalnetor.tumi.extra.FROM_URI", fileName);
				downloaderIntent.putExtra("com.dalnetor.tumi.extra.TO_PATH", this.cacheMap.getPath(fileName));
				downloaderIntent.putExtra("com.dalnetor.tumi.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.dalnetor.tumi.extra.AUTOPLAY", autoplay);
				// The current cache file name travels with the request. FileDownloaderReceiver
				// compares it on each reply to tell whether the reply belongs to the file that is
				// still current.
				downloaderIntent.putExtra("com.dalnetor.tumi.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				downloaderIntent.putExtra("com.dalnetor.tumi.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) {
					downloaderIntent.putExtra("com.dalnetor.tumi.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				downloaderIntent.putExtra("com.dalnetor.tumi.extra.OVERWRITE", false);
				// The MIME-type list holds only text/html.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.dalnetor.tumi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				this.startService(downloaderIntent);
				// Marked pending only after the downloader is started. From then on
				// isPendingDownload short-circuits repeat requests for the same URI.
				this.addPendingDownload(fileName);
				return true;
			}
		}

		this.onDownloadFinished();
		return false;
	}

	/**
	 * Built once and reused. Progress updates change this same builder, so downloadFile resets the
	 * content text to empty before showing it.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}

		return this.notificationBuilder;
	}

	/**
	 * Keeps what follows the last forward slash, or the last backslash if there is no forward
	 * slash. For example, "/a/b/song.mp3" gives "song.mp3", "C:\x\y.ogg" gives "y.ogg", a name
	 * with no separator is returned unchanged, and null gives "".
	 */
	private static String getFileName(String path) {
		if (path == null) {
			return "";
		}

		int lastSlash = path.lastIndexOf('/');
		if (lastSlash < 0) {
			lastSlash = path.lastIndexOf('\\');
		}

		if (lastSlash >= 0) {
			path = path.substring(lastSlash + 1);
		}

		return path;
	}

	/**
	 * The set is dropped to null once it is empty, which keeps the rule that no pending downloads
	 * means null.
	 */
	private void removePendingDownload(String fileName) {
		if (this.pendingDownloads != null) {
			this.pendingDownloads.remove(fileName);
			if (this.pendingDownloads.isEmpty()) {
				this.pendingDownloads = null;
			}
		}
	}

	/**
	 * The count is clamped at zero, so extra calls cannot drive it negative. With two downloads
	 * the count is 2; the first finish brings it to 1 and changes nothing else, and the second
	 * brings it to 0, saves if anything changed, and stops foreground mode, removing the
	 * notification.
	 */
	private void onDownloadFinished() {
		--this.activeDownloadCount;

		if (this.activeDownloadCount <= 0) {
			this.activeDownloadCount = 0;
			this.saveCacheIfChanged();
			this.stopForeground(true);
		}
	}

	/**
	 * Only queued or downloading items get a cancel request. The downloader's CANCELLED reply,
	 * handled in FileDownloaderReceiver, updates the status and releases the count.
	 */
	public final void cancelDownload(String fileName) {
		if(this.cacheMap != null && fileName != null && fileName.length() > 0) {
			CacheItem.Status currentStatus = this.cacheMap.getStatus(fileName);
			if(currentStatus == CacheItem.Status.QUEUED || currentStatus == CacheItem.Status.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.dalnetor.tumi.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.dalnetor.tumi.extra.FROM_URI", fileName);
				cancelIntent.putExtra("com.dalnetor.tumi.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.dalnetor.tumi.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				this.startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns an empty string when no map is present.
	 */
	public final String getCacheDirectory() {
		if(this.cacheMap != null) {
			return this.cacheMap.getDirectory();
		}

		return "";
	}

	/**
	 * Returns true whenever storage is available and the item is marked downloaded, even when the
	 * path is empty or the deletion is still running in the background. If the file is already
	 * gone, the item is reset right away without a DELETED broadcast.
	 */
	public final boolean deleteFile(final String fileName) {
		if(this.cacheMap != null && fileName != null && fileName.length() > 0 && StorageUtils.isStorageAvailable() && this.cacheMap.isDownloaded(fileName)) {
			final String localUri = this.cacheMap.getPath(fileName);
			if(localUri != null && localUri.length() > 0) {
				if(new File(localUri).exists()) {
					new DeleteFileTask(new DeleteFileTask.Callback() {
						@Override
						public final void onFinished(boolean success) {
							if(success) {
								// The callback reads the service's cacheMap when the task
								// finishes, which is the map current at that moment.
								AudioCacheService.this.cacheMap.setDownloaded(fileName, false);
								AudioCacheService.this.cacheMap.setStatus(fileName, CacheItem.Status.READY);
								AudioCacheService.this.broadcastDeleted(fileName, localUri);
								return;
							}

							AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, localUri));
						}
					}).execute(localUri);
				}
				else {
					this.cacheMap.setDownloaded(fileName, false);
					this.cacheMap.setStatus(fileName, CacheItem.Status.READY);
				}
			}

			return true;
		}

		return false;
	}

	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.dalnetor.tumi.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalnetor.tumi.extra.FROM_URI", from);
		intent.putExtra("com.dalnetor.tumi.extra.TO_PATH", to);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current map under the given name, which need not be currentFileName.
	 */
	private void saveCache(String fileName) {
		this.startSaving(fileName, this.cacheMap);
	}

	/**
	 * Returns CacheItem.empty() when no map is present, so callers always get an item.
	 */
	public final CacheItem getCacheItem(String key) {
		if(this.cacheMap != null) {
			return this.cacheMap.get(key);
		}

		return CacheItem.empty();
	}

	/**
	 * An ArraySet is used, so adding a URI that is already pending has no effect.
	 */
	private void addPendingDownload(String fileName) {
		if(this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<String>();
		}

		this.pendingDownloads.add(fileName);
	}

	/**
	 * Not overwriting, no autoplay and no autoplay intent.
	 */
	public final boolean downloadFileDefault(String fileName) {
		return this.downloadFile(fileName, false, false, null);
	}

	/**
	 * Checks only whether the map holds an entry for the key; hasCachedFile checks the downloaded
	 * flag instead.
	 */
	public final boolean isInCache(String fileName) {
		if(this.cacheMap != null) {
			return this.cacheMap.contains(fileName);
		}

		return false;
	}

	public final boolean hasCachedFile(String fileName) {
		boolean cached = false;
		if(this.cacheMap != null) {
			cached = this.cacheMap.isDownloaded(fileName);
		}

		return cached;
	}

	public final String getFilePath(String fileName) {
		if(this.cacheMap != null) {
			return this.cacheMap.getPath(fileName);
		}

		return "";
	}

	public final String getCacheFileName(String fileName) {
		if(this.cacheMap != null) {
			return this.cacheMap.getFileName(fileName);
		}

		return "";
	}

	/**
	 * Null-safe for both the set and the name.
	 */
	final boolean isPendingDownload(String fileName) {
		boolean pending = false;
		if(this.pendingDownloads != null && fileName != null && this.pendingDownloads.contains(fileName)) {
			pending = true;
		}

		return pending;
	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(notificationChannel);
		}

		// The map is replaced if it is missing or is the shared EMPTY map. The statusListener is
		// then attached, because the constructor's map has none.
		if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
			this.cacheMap = new AudioCacheMap(AudioCacheService.getCacheKeepAliveCount(), this.deleteListener);
		}

		this.cacheMap.statusListener = this.statusListener;
		// Each receiver is created and registered only when its field is null, so each one is
		// registered at most once per instance.
		if(this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalnetor.tumi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dalnetor.tumi.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dalnetor.tumi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dalnetor.tumi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dalnetor.tumi.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if(this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalnetor.tumi.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dalnetor.tumi.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dalnetor.tumi.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver();
			if(this.saverReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
				// Starting with no save in flight means the first startSaving call for any name is
				// accepted.
				this.savingFileName = "";
			}
		}

		if(this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalnetor.tumi.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dalnetor.tumi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.dalnetor.tumi.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dalnetor.tumi.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if(this.loaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFileName = "";
			}
		}

		if(this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalnetor.tumi.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.dalnetor.tumi.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.dalnetor.tumi.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if(this.updaterReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}

	}

	@Override
	public void onDestroy() {
		if(this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if(this.saverReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}

		if(this.loaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}

		if(this.updaterReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		this.saveCacheIfChanged();
		if(this.cacheMap != null) {
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}

		this.cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals("com.dalnetor.tumi.AudioCache.action.START")) {
		}
		else if(action.equals("com.dalnetor.tumi.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file.
			if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
				fileName = this.currentFileName;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.dalnetor.tumi.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true;
			// otherwise it always runs.
			if(!onlyIfChanged || this.hasUnsavedChanges()) {
				this.saveCache(fileName);
			}
		}
		else if(action.equals("com.dalnetor.tumi.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
				fileName = this.currentFileName;
			}

			this.loadFile(fileName);
		}
		else if(action.equals("com.dalnetor.tumi.AudioCache.action.SET_ITEM")) {
		}
		else if(action.equals("com.dalnetor.tumi.AudioCache.action.DOWNLOAD")) {
			String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dalnetor.tumi.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dalnetor.tumi.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalnetor.tumi.extra.AUTOPLAY_INTENT");
			this.downloadFile(fileName, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.dalnetor.tumi.AudioCache.action.DELETE")) {
			String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.FROM_URI");
			this.deleteFile(fileName);
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Sent when a matching save or load is reported as cancelled.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.dalnetor.tumi.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalnetor.tumi.extra.FILENAME", fileName);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the loader for another cache file with MERGE_AND_DELETE, so the LOADED reply merges it
	 * into the current map through mergeCache. Names flagged as not found and the current file are
	 * skipped. fileName must be non-null.
	 */
	public final void preloadFile(String fileName) {
		if(fileName.length() > 0) {
			boolean notFound = false;
			if(fileName.length() > 0) {
				SharedPreferences sharedPref = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(sharedPref != null) {
					notFound = sharedPref.getBoolean("notfound_" + fileName, false);
				}
			}

			if(!notFound && !fileName.equals(this.currentFileName)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.dalnetor.tumi.extra.FILENAME", fileName);
				loaderIntent.putExtra("com.dalnetor.tumi.extra.MERGE_AND_DELETE", true);
				this.startService(loaderIntent);
			}
		}
	}

	/**
	 * Sent after a plain load for the current file completes, or after a successful merge.
	 */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.dalnetor.tumi.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalnetor.tumi.extra.FILENAME", fileName);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.dalnetor.tumi.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalnetor.tumi.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.dalnetor.tumi.extra.FILE", fileName);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries no message and an empty FILE extra, unlike broadcastErrorMessage.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.dalnetor.tumi.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalnetor.tumi.extra.FILE", "");
		this.localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind, rather than onBind, when a client binds again
	 * later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Does nothing for the file already current. With no file selected, it adopts the target and
	 * keeps the existing items. Otherwise the current map is registered and saved under its own
	 * name, and the switch is made without merging. fileName must be non-null.
	 */
	public final void switchToFile(String fileName) {
		if(fileName.length() > 0) {
			if(this.cacheMap != null) {
				if(fileName.equals(this.currentFileName)) {
					return;
				}

				if(this.currentFileName == null || this.currentFileName.length() <= 0) {
					this.setCurrentFile(fileName, true);
					return;
				}

				AudioCacheService.registerCache(this.currentFileName, this.cacheMap);
				this.saveCache(this.currentFileName);
			}

			this.setCurrentFile(fileName, false);
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater for downloads finished under a cache file that was
	 * not current. SAVED may fire the autoplay intent and always rebroadcasts DOWNLOADED. SAVED,
	 * CANCELLED and ERROR each release the count only when the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.dalnetor.tumi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.dalnetor.tumi.extra.KEY");
				if(key != null && key.length() > 0) {
					String uri = intent.getStringExtra("com.dalnetor.tumi.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.dalnetor.tumi.extra.AUTOPLAY", false);
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalnetor.tumi.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							// A cancelled PendingIntent is ignored, and the download is still
							// reported below.
							try {
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException exception) {
							}
						}
					}

					// The count is lowered only for a key that is still pending. If
					// FileDownloaderReceiver already removed it, lowering it here again would end
					// foreground mode early for other downloads.
					if(AudioCacheService.this.isPendingDownload(key)) {
						AudioCacheService.this.removePendingDownload(key);
						AudioCacheService.this.broadcastDownloaded(key, uri);
						AudioCacheService.this.onDownloadFinished();
					}
					else {
						AudioCacheService.this.broadcastDownloaded(key, uri);
					}
				}
			}
			else if("com.dalnetor.tumi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.dalnetor.tumi.extra.KEY");
				if(key != null && key.length() > 0) {
					if(AudioCacheService.this.isPendingDownload(key)) {
						AudioCacheService.this.removePendingDownload(key);
						AudioCacheService.this.onDownloadFinished();
					}
				}
			}
			else if("com.dalnetor.tumi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.dalnetor.tumi.extra.KEY");
				if(key != null && key.length() > 0) {
					if(AudioCacheService.this.isPendingDownload(key)) {
						AudioCacheService.this.removePendingDownload(key);
						AudioCacheService.this.onDownloadFinished();
					}
				}
			}
		}
	}

	/**
	 * Only replies whose file name equals savingFileName have any effect. Every such outcome
	 * clears savingFileName and then loads pendingFileName if one is queued.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.dalnetor.tumi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.FILENAME");
				if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
					// Stamped when the reply arrives, so hasUnsavedChanges stays false until a
					// later change stamps lastChangeTime past this value.
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
					Intent intent2 = new Intent();
					intent2.setAction("com.dalnetor.tumi.AudioCache.broadcast.SAVED");
					intent2.addCategory("android.intent.category.DEFAULT");
					intent2.putExtra("com.dalnetor.tumi.extra.FILENAME", fileName);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(intent2);
					AudioCacheService.this.savingFileName = "";
					if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
			else if("com.dalnetor.tumi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.FILENAME");
				if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.savingFileName = "";
					if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
			else if("com.dalnetor.tumi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.FILENAME");
				if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFileName = "";
					if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load replies: plain loads started by loadFile, and MERGE_AND_DELETE
	 * loads started by preloadFile, which read the flag back from the reply.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.dalnetor.tumi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.FILENAME");
				if(fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.dalnetor.tumi.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						if(AudioCacheService.this.mergeCache(fileName)) {
							// A merge counts as a change, so the combined map is saved by the next
							// saveCacheIfChanged.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(fileName);
						}
					}
					else {
						// A plain load is applied only while its file is still current; replies
						// for a file already switched away from are not applied.
						if(fileName.equals(AudioCacheService.this.currentFileName)) {
							// Runs again with retainPreviousCache set to true. If the registry now
							// holds a map for this name that differs from the current one, that
							// map becomes current and absorbs the current map's items.
							AudioCacheService.this.setCurrentFile(fileName, true);
							if(fileName.equals(AudioCacheService.this.pendingFileName)) {
								AudioCacheService.this.pendingFileName = "";
							}

							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(fileName);
							AudioCacheService.this.loadingFileName = "";
						}
					}
				}
			}
			else if("com.dalnetor.tumi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.FILENAME");
				if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if("com.dalnetor.tumi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// For a preload, the name is flagged so preloadFile never asks for it again. For
				// the plain load in progress, an error is broadcast instead.
				String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.dalnetor.tumi.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete) {
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				}
				else if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if("com.dalnetor.tumi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.FILENAME");
				// Errors from preloads are dropped without a broadcast; only the plain load in
				// progress reports one.
				boolean mergeAndDelete = intent.getBooleanExtra("com.dalnetor.tumi.extra.MERGE_AND_DELETE", false);
				if(!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Every downloader reply carries the cache file name the request was made under, and
	 * isCurrentFile records whether it equals the current one. Each branch acts only when that is
	 * true or the current map already holds the source URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentFile = false;
			String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.AUDIO_CACHE_FILENAME");
			if(fileName != null && fileName.equals(AudioCacheService.this.currentFileName)) {
				isCurrentFile = true;
			}

			if("com.dalnetor.tumi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalnetor.tumi.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					// The contains check lets a reply for a request made under another cache file
					// still update the current map when that map holds the same URI.
					if(isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri)) {
						String toUri = intent.getStringExtra("com.dalnetor.tumi.extra.TO_PATH");
						AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Adding the URI here makes the later DOWNLOADED, CANCELLED or ERROR reply
						// call onDownloadFinished even when isCurrentFile is false.
						AudioCacheService.this.addPendingDownload(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.dalnetor.tumi.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory("android.intent.category.DEFAULT");
						downloadingIntent.putExtra("com.dalnetor.tumi.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.dalnetor.tumi.extra.TO_PATH", toUri);
						AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if("com.dalnetor.tumi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalnetor.tumi.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri)) {
						String toUri = intent.getStringExtra("com.dalnetor.tumi.extra.TO_PATH");
						AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
						AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.dalnetor.tumi.extra.AUTOPLAY", false);
						if(autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalnetor.tumi.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException exception) {
								}
							}
						}

						// Read before removePendingDownload, because after the removal
						// isPendingDownload would always return false.
						boolean updateState = isCurrentFile || AudioCacheService.this.isPendingDownload(fromUri);

						AudioCacheService.this.removePendingDownload(fromUri);
						AudioCacheService.this.broadcastDownloaded(fromUri, toUri);
						if(updateState) {
							AudioCacheService.this.onDownloadFinished();
						}
					}

					// Results for another cache file also go to the updater. Its SAVED reply finds
					// the key no longer pending when the branch above removed it, and then only
					// rebroadcasts DOWNLOADED.
					if(!isCurrentFile) {
						String localUri = intent.getStringExtra("com.dalnetor.tumi.extra.TO_PATH");
						AudioCacheService.this.updateDownloaded(fileName, fromUri, localUri, intent);
					}
				}
			}
			else {
				if("com.dalnetor.tumi.FileDownloader.broadcast.PROGRESS".equals(action)) {
					String fromUri = intent.getStringExtra("com.dalnetor.tumi.extra.FROM_URI");
					if(fromUri != null && fromUri.length() > 0) {
						if(isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri)) {
							// Both byte counts default to 0 and are cast to int for setProgress,
							// with the total as the maximum and determinate progress.
							long downloadProgress = intent.getLongExtra("com.dalnetor.tumi.extra.PROGRESS_BYTES", 0);
							long downloadMaxProgress = intent.getLongExtra("com.dalnetor.tumi.extra.TOTAL_BYTES", 0);
							String toUri = intent.getStringExtra("com.dalnetor.tumi.extra.TO_PATH");
							String toName = "";
							if(toUri != null) {
								toName = AudioCacheService.getFileName(toUri);
							}

							Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(toName)
									.setProgress((int)downloadMaxProgress, (int)downloadProgress, false).build();
							// The same id as startForeground, so the foreground notification is
							// updated in place.
							AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
						}
					}
				}
				else {
					if("com.dalnetor.tumi.FileDownloader.broadcast.CANCELLED".equals(action)) {
						String fromUri = intent.getStringExtra("com.dalnetor.tumi.extra.FROM_URI");
						if(fromUri != null && fromUri.length() > 0) {
							if(isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri)) {
								AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
								// Same rule as DOWNLOADED, so the count is lowered once for each
								// download that was current or pending.
								if(isCurrentFile || AudioCacheService.this.isPendingDownload(fromUri)) {
									AudioCacheService.this.removePendingDownload(fromUri);
									AudioCacheService.this.onDownloadFinished();
								}
							}
						}
					}
					else if("com.dalnetor.tumi.FileDownloader.broadcast.ERROR".equals(action)) {
						String fromUri = intent.getStringExtra("com.dalnetor.tumi.extra.FROM_URI");
						if(fromUri != null && fromUri.length() > 0) {
							if(isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri)) {
								AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
								// An error without a message falls back to broadcastError, which
								// leaves FILE empty.
								String errorMessage = intent.getStringExtra("com.dalnetor.tumi.extra.ERROR_MESSAGE");
								if(errorMessage != null && errorMessage.length() > 0) {
									AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
								}
								else {
									AudioCacheService.this.broadcastError();
								}

								if(isCurrentFile || AudioCacheService.this.isPendingDownload(fromUri)) {
									AudioCacheService.this.removePendingDownload(fromUri);
									AudioCacheService.this.onDownloadFinished();
								}
							}
						}
					}
				}
			}
		}
	}
}
