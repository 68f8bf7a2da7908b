/*
 * Drives AudioCacheService through its intents and public methods, and checks what it broadcasts,
 * writes and reports. Each test builds a fresh AndroidHost, records every local broadcast of the
 * listed events plus the downloader's PROGRESS, and serves downloads from an in-process HTTP
 * server on a free loopback port. A test queues work, then calls host.run() to start the recorded
 * services and drain their loopers before it asserts anything. A "slow" path lets a test hold a
 * download mid-request between arrived and gate. tearDown opens the gate first, so a held server
 * thread can finish.
 */
package com.dalnetor.tumi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache service as the app runs it: started through AndroidHost, with its downloader,
 * loader, saver and updater services, downloads served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "com.dalnetor.tumi.AudioCache.action.";
	private static final String EVENT = "com.dalnetor.tumi.AudioCache.broadcast.";
	private static final String EXTRA = "com.dalnetor.tumi.extra.";
	private static final String PLAY = "com.dalnetor.tumi.test.PLAY";
	/**
	 * 40000 bytes, each set to i cast to byte, so the pattern wraps every 256. This is larger than
	 * the downloader's 16384-byte buffer, so a download takes several reads and can send PROGRESS.
	 */
	private static final byte[] AUDIO = new byte[40000];

	static {
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
	}

	/**
	 * Every recorded broadcast in arrival order. last and statuses search it, and a test may clear
	 * it.
	 */
	private final List<Intent> got = new ArrayList<>();
	/**
	 * Counted down when the server receives a slow request; gate then holds that response for up
	 * to 10 s.
	 */
	private final CountDownLatch arrived = new CountDownLatch(1);
	private final CountDownLatch gate = new CountDownLatch(1);
	private AndroidHost host;
	private Application app;
	private AudioCacheService service;
	private HttpServer server;
	/**
	 * The download notification as it stood at the latest PROGRESS.
	 */
	private Notification progressShown;
	private BroadcastReceiver recorder;

	@Before
	public void setUp() throws IOException {
		host = new AndroidHost();
		app = RuntimeEnvironment.getApplication();
		service = host.service(AudioCacheService.class);
		// Registered after the service's own receivers, so a PROGRESS reaches this one after the
		// service has posted its notification for it.
		recorder = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
				if (intent.getAction().endsWith(".PROGRESS")) {
					progressShown = downloadNotification();
				}
			}
		};
		// The downloader's PROGRESS plus the service's events. CATEGORY_DEFAULT lets the
		// downloader's broadcasts, which carry it, match; intents with no category still match.
		IntentFilter filter = new IntentFilter("com.dalnetor.tumi.FileDownloader.broadcast.PROGRESS");
		for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"SAVED", "LOADED", "ERROR"}) {
			filter.addAction(EVENT + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// PLAY arrives through the autoplay PendingIntent as an ordinary broadcast, so it is
		// registered with the app rather than locally.
		app.registerReceiver(recorder, new IntentFilter(PLAY));

		// Port 0 takes a free loopback port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.contains("slow")) {
				arrived.countDown();
				try {
					gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Paths containing "missing" get a 404 with no body (-1); all others get a 200 with a
			// fixed length of AUDIO. A .html name is served as text/html, anything else as
			// audio/mpeg.
			int code = path.contains("missing") ? 404 : 200;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(code, code == 200 ? AUDIO.length : -1);
			if (code == 200) {
				exchange.getResponseBody().write(AUDIO);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Opened first so that a held handler returns before the server stops; stop(0) does not
		// wait for open exchanges.
		gate.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * The intent is only recorded by Robolectric; nothing runs until host.run or startServices.
	 */
	private void start(String action, String extra, String value) {
		app.startService(new Intent(ACTION + action).setClass(app, AudioCacheService.class).putExtra(EXTRA + extra, value));
	}

	/** The last recorded broadcast whose action ends in "." + event. */
	private Intent last(String event) {
		// The dot keeps LOADED from matching DOWNLOADED, whose action also ends in LOADED. The
		// result is null when nothing matching was recorded.
		Intent found = null;
		for (Intent intent : got) {
			if (intent.getAction().endsWith("." + event)) {
				found = intent;
			}
		}
		return found;
	}

	/**
	 * The STATUS values of the STATUS_CHANGE broadcasts whose FILE is key, in arrival order.
	 */
	private List<String> statuses(String key) {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : got) {
			if (intent.getAction().equals(EVENT + "STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return statuses;
	}

	/**
	 * Asserts the download was accepted, runs everything to completion and returns the item's
	 * path.
	 */
	private String download(String url) {
		assertTrue(service.downloadFile(url, false, false, null));
		host.run();
		return service.getFilePath(url);
	}

	private Notification downloadNotification() {
		// Null when no notification with that id is posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
	}

	/** Writes a cache file holding one downloaded item, as a saved cache holds it. */
	private String cacheFile(String key, String path) throws IOException {
		// A fresh random name keeps tests from reading each other's files in app storage.
		String name = "cachetest-" + UUID.randomUUID();
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheKeepAliveCount(), null);
		cache.setPath(key, path);
		cache.setDownloaded(key, true);
		cache.write(app, name);
		return name;
	}

	@Test
	public void downloadIntentCachesServedFile() throws IOException {
		String url = url("song one.mp3");
		start("DOWNLOAD", "FROM_URI", url);
		host.run();

		// The status sequence is exact: no duplicates and nothing after DOWNLOADED.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
		String path = service.getFilePath(url);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(path, new File(service.getCacheDirectory(), service.getCacheFileName(url)).getPath());
		assertEquals(url, last("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(service.hasCachedFile(url));
		// progressShown was captured at a PROGRESS, so these lines check the notification
		// mid-download: its maximum is the served length and its text is the file name.
		assertEquals(AUDIO.length, progressShown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(new File(path).getName(), progressShown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// After completion the notification is gone.
		assertNull(downloadNotification());

		// A second request without overwrite finds the file and reports ALREADY_IN_CACHE instead
		// of downloading again.
		assertTrue(service.downloadFile(url, false, false, null));
		host.run();
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(downloadNotification());
	}

	@Test
	public void failedDownloadEndsInErrorWithoutFile() {
		// A 404 and a text/html reply both end in ERROR, with no file and no cached entry.
		for (String url : new String[] {url("missing.mp3"), url("page.html")}) {
			assertTrue(service.downloadFile(url, false, false, null));
			host.run();
			assertEquals("ERROR", statuses(url).get(statuses(url).size() - 1));
			assertFalse(new File(service.getFilePath(url)).exists());
			assertFalse(service.hasCachedFile(url));
		}
		assertNotNull(last("ERROR"));

		// With storage unmounted, downloadFile refuses at once and returns false.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(service.downloadFile(url("unmounted.mp3"), false, false, null));
	}

	@Test
	public void cancelStopsRunningDownload() throws InterruptedException {
		String url = url("slow.mp3");
		assertTrue(service.downloadFile(url, false, false, null));
		// startServices is used rather than run, which would wait on the held request. The
		// download's request reaches the server and blocks at gate.
		host.startServices();
		assertTrue(arrived.await(10, TimeUnit.SECONDS));
		// Issued while the request is in flight. The second startServices delivers any start it
		// recorded before the gate opens.
		service.cancelDownload(url);
		host.startServices();
		gate.countDown();
		host.run();

		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
		String path = service.getFilePath(url);
		assertFalse(new File(path).exists());
		// .part is the downloader's temporary file; neither it nor the target may remain.
		assertFalse(new File(path + ".part").exists());
		assertNull(last("DOWNLOADED"));
	}

	@Test
	public void deleteIntentRemovesCachedFile() {
		String url = url("deleted.mp3");
		String path = download(url);
		assertTrue(new File(path).exists());

		start("DELETE", "FROM_URI", url);
		host.run();

		assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		CacheItem item = service.getCacheItem(url);
		// Deleting keeps the entry, with status READY and downloaded false.
		assertEquals(CacheItem.Status.READY, item.status);
		assertFalse(item.downloaded);
	}

	@Test
	public void saveIntentWritesCacheFileOnlyIfChangedWhenAsked() throws IOException {
		String name = "cachetest-" + UUID.randomUUID();
		String key = url("saved.mp3");
		File file = app.getFileStreamPath(name);
		Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE").setClass(app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		// This status change is what makes the first ONLY_IF_CHANGED save write the file.
		service.setItemStatus(key, CacheItem.Status.QUEUED);
		app.startService(onlyIfChanged);
		host.run();
		assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.read(app, name).getStatus(key));
		assertEquals(name, last("SAVED").getStringExtra(EXTRA + "FILENAME"));

		// With the file removed and nothing changed since, the second ONLY_IF_CHANGED save writes
		// nothing and sends no SAVED.
		assertTrue(file.delete());
		got.clear();
		app.startService(onlyIfChanged);
		host.run();
		assertFalse(file.exists());
		assertNull(last("SAVED"));

		// Without ONLY_IF_CHANGED, the file is written regardless.
		start("SAVE_CACHE", "FILENAME", name);
		host.run();
		assertTrue(AudioCacheMap.read(app, name).contains(key));
		assertEquals(name, last("SAVED").getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void switchedFileLoadsAndKeepsEntriesMadeMeanwhile() throws IOException {
		String saved = url("saved.mp3");
		String name = cacheFile(saved, "/sdcard/saved.mp3");
		String added = url("added.mp3");
		service.switchToFile(name);
		// Set before run, so this entry exists before the switched file loads. The assertions show
		// that the load merges into the cache rather than replacing it.
		service.setItemStatus(added, CacheItem.Status.QUEUED);
		host.run();

		assertEquals(name, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.hasCachedFile(saved));
		assertEquals("/sdcard/saved.mp3", service.getFilePath(saved));
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(added).status);

		// Loading a cache file that does not exist ends in ERROR.
		start("LOAD_CACHE", "FILENAME", "cachetest-missing-" + UUID.randomUUID());
		host.run();
		assertNotNull(last("ERROR"));
	}

	@Test
	public void preloadMergesFileOnceAndDeletesIt() throws IOException {
		String saved = url("preloaded.mp3");
		String name = cacheFile(saved, "/sdcard/preloaded.mp3");
		String current = url("current.mp3");
		service.setItemStatus(current, CacheItem.Status.QUEUED);
		service.preloadFile(name);
		host.run();

		assertEquals(name, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.hasCachedFile(saved));
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(current).status);
		// The preloaded file is deleted once it has been merged.
		assertFalse(app.getFileStreamPath(name).exists());

		// A second preload of the same name records no service start.
		service.preloadFile(name);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForEarlierCacheFileIsRecordedThereAndAutoplays() throws IOException {
		String a = "cachetest-a-" + UUID.randomUUID();
		String url = url("other.mp3");
		service.switchToFile(a);
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent(PLAY), PendingIntent.FLAG_IMMUTABLE);
		// Queued while file a is current, with autoplay on. Switching to b before run shows that
		// the result is recorded in a, where the request began.
		assertTrue(service.downloadFile(url, false, true, play));
		service.switchToFile("cachetest-b-" + UUID.randomUUID());
		host.run();

		String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		AudioCacheMap recorded = AudioCacheMap.read(app, a);
		assertTrue(recorded.isDownloaded(url));
		assertEquals(path, recorded.getPath(url));
		// The autoplay PendingIntent fires exactly once.
		assertEquals(1, got.stream().filter(intent -> PLAY.equals(intent.getAction())).count());
		// b, now the current file, has no entry for the download.
		assertFalse(service.isInCache(url));
	}

	@Test
	public void itemsPastKeepAliveCountDropLeastRecentlyUsedFile() {
		String url = url("oldest.mp3");
		String path = download(url);
		int count = AudioCacheService.getCacheKeepAliveCount();
		// Fills the cache to exactly count items, the download included, so nothing is dropped
		// yet.
		for (int i = 1; i < count; i++) {
			service.setItemStatus("key" + i, CacheItem.Status.READY);
		}
		assertTrue(service.isInCache(url));

		// One more entry goes past count, so the download, as the least recently used item, is
		// dropped and its file deleted. Example: with a count of 3, url, key1 and key2 fit, and
		// key3 evicts url.
		service.setItemStatus("key" + count, CacheItem.Status.READY);
		host.run();
		assertFalse(service.isInCache(url));
		assertTrue(service.isInCache("key1"));
		assertFalse(new File(path).exists());
		Intent deleted = last("DELETED");
		assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void queriesAndSettersTrackOneItem() {
		String key = url("queried.mp3");
		assertFalse(service.isInCache(key));
		assertFalse(service.hasCachedFile(key));
		// An unknown key gives empty strings, not null.
		assertEquals("", service.getFilePath(key));
		assertEquals("", service.getCacheFileName(key));

		service.setItemStatus(key, CacheItem.Status.QUEUED);
		// A repeated status is not broadcast again, so statuses lists QUEUED only once.
		service.setItemStatus(key, CacheItem.Status.QUEUED);
		service.setItemProgressState(key, 40, CacheItem.Status.DOWNLOADING);
		// Checked before run, which shows the progress is set at once.
		assertEquals(40, service.getCacheItem(key).progress);
		service.setItemProgress(key, 70);
		// Progress and flag changes send no STATUS_CHANGE. After the flag is set, hasCachedFile
		// reports true.
		service.setItemFlag(key, true);
		host.run();

		CacheItem item = service.getCacheItem(key);
		assertEquals(CacheItem.Status.DOWNLOADING, item.status);
		assertEquals(70, item.progress);
		assertTrue(service.isInCache(key));
		assertTrue(service.hasCachedFile(key));
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), statuses(key));
	}
}
