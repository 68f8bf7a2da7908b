/*
 * Launches the player activity in Robolectric and lets the AndroidHost run the work that launches
 * and taps queue. It then reads the status view, list cells, dialogs and toasts. Items point at a
 * local HttpServer that serves one ID3v1-tagged byte array for paths ending in /tagged.mp3 and
 * answers 404 for every other path. launchWith decides what a launch shows by writing the saved
 * playlist file before the activity is built. The grid test builds its own views and needs no
 * host.
 */
package com.dalnetor.tumi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player screen: launching with the default and the saved playlist, tapping an item to fetch
 * it, long-pressing an item for its track info; and the adaptive column count of its grid.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
	private AndroidHost host;
	private Application app;
	private HttpServer server;
	private String base;
	/** Audio ending in an ID3v1 tag. */
	private final byte[] tagged = new byte[300];

	@Before
	public void setUp() throws Exception {
		this.host = new AndroidHost();
		this.app = RuntimeEnvironment.getApplication();
		// The current playlist is static and outlives a test, so each test starts without one.
		Audioplayer_1588401251_bb52bf9d15_PlaylistManager.setCurrentPlaylist(null);
		// An ID3v1 tag fills the last 128 bytes: 300 - 128 = 172 holds "TAG", title, artist and
		// album follow 30 bytes apart at 175, 205 and 235, and the comment sits 97 bytes in, at
		// 269; all other bytes stay zero.
		put(this.tagged, 172, "TAG");
		put(this.tagged, 175, "Tagged song");
		put(this.tagged, 205, "The Artist");
		put(this.tagged, 235, "The Album");
		put(this.tagged, 269, "A comment");
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().endsWith("/tagged.mp3");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of -1 tells HttpServer that no body follows, which the 404 branch needs;
			// the 200 branch declares exactly the 300 bytes it writes below.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? this.tagged.length : -1);
			try(OutputStream out = exchange.getResponseBody()) {
				if(found) {
					out.write(this.tagged);
				}
			}
		});
		this.server.start();
		// The nanoTime segment makes each test's locations new, while the handler still matches
		// them by their ending alone.
		this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/" + System.nanoTime();
	}

	@After
	public void tearDown() {
		this.server.stop(0);
	}

	/**
	 * ISO-8859-1 gives one byte per character; text running past the array's end throws.
	 */
	private static void put(byte[] bytes, int offset, String text) {
		byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(value, 0, bytes, offset, value.length);
	}

	/**
	 * setup() creates, starts and resumes the activity; host.run then finishes the playlist work
	 * begun during start-up before the caller reads the screen.
	 */
	private Audioplayer_1588403743_0ef8402f6f launch() {
		Audioplayer_1588403743_0ef8402f6f player = Robolectric.buildActivity(Audioplayer_1588403743_0ef8402f6f.class).setup().get();
		this.host.run();
		return player;
	}

	/** Saves a playlist of items given as title, location pairs, then launches the player. */
	private Audioplayer_1588403743_0ef8402f6f launchWith(String... titlesAndLocations) throws Exception {
		Playlist playlist = new Playlist("test", "Test");
		for(int i = 0; i < titlesAndLocations.length; i += 2) {
			AudioItem item = new AudioItem();
			item.title = titlesAndLocations[i];
			item.location = titlesAndLocations[i + 1];
			playlist.items.add(item);
		}
		// Writes the same playlist.json that a launch loads, so the player shows these items
		// instead of the default playlist.
		new Playlist.PlaylistStorage(playlist).save(this.app, "playlist.json");
		return this.launch();
	}

	/**
	 * Only cells laid out as children are returned, each cast to TextView.
	 */
	private static List<String> cells(Activity player) {
		RecyclerView list = player.findViewById(R.id.list);
		List<String> texts = new ArrayList<>();
		for(int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView)list.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	private static View cell(Activity player, int position) {
		return ((RecyclerView)player.findViewById(R.id.list)).getChildAt(position);
	}

	private static String status(Activity player) {
		return ((TextView)player.findViewById(R.id.status)).getText().toString();
	}

	@Test
	public void firstLaunchExpandsAndSavesDefaultPlaylistNextLaunchLoadsSavedFile() throws Exception {
		Audioplayer_1588403743_0ef8402f6f player = this.launch();
		File saved = new File(this.app.getFilesDir(), "playlist.json");
		assertTrue(saved.exists());
		assertEquals(Arrays.asList("Track one", "Track two", "Track three", "Track four"), cells(player));

		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Seeing Saved two after the relaunch proves the second launch read the file rather than
		// building the default list again.
		Files.write(saved.toPath(), json.replace("Track two", "Saved two").getBytes(StandardCharsets.UTF_8));
		player = this.launch();
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1588401251_bb52bf9d15_PlaylistManager.readStatus(player));
		assertEquals(Arrays.asList("Track one", "Saved two", "Track three", "Track four"), cells(player));
	}

	@Test
	public void tapFetchesItemIntoCacheAndFailedFetchShowsError() throws Exception {
		String location = this.base + "/tagged.mp3";
		Audioplayer_1588403743_0ef8402f6f player = this.launchWith("Good", location, "Bad", this.base + "/missing.mp3");
		View progress = player.findViewById(R.id.progress);

		// host.run lets the download finish before the cache and the status are checked.
		cell(player, 0).performClick();
		this.host.run();
		CacheItem cached = this.host.service(AudioCacheService.class).getCacheItem(location);
		assertTrue(cached.downloaded);
		assertArrayEquals(this.tagged, Files.readAllBytes(new File(cached.path).toPath()));
		assertEquals(player.getString(R.string.status_fetched, "Good"), status(player));
		assertEquals(View.GONE, progress.getVisibility());

		// missing.mp3 gets a 404, so the fetch fails, and its message must reach both errorMessage
		// and the status view.
		cell(player, 1).performClick();
		this.host.run();
		String error = player.getString(R.string.unable_to_fetch, "Bad");
		assertEquals(error, player.errorMessage);
		assertEquals(error, status(player));
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void longPressShowsTrackInfoFromTagTitleAndLocationOnlyOrErrorToast() throws Exception {
		String location = this.base + "/tagged.mp3";
		String other = this.base + "/other.mp3";
		Audioplayer_1588403743_0ef8402f6f player = this.launchWith("Tagged", location, "Other", other);
		// This fetch caches the tagged file that the long press below reads the tag from.
		cell(player, 0).performClick();
		this.host.run();

		cell(player, 0).performLongClick();
		this.host.run();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The title is the playlist's "Tagged", not the tag's "Tagged song"; only artist, album
		// and comment come from the tag.
		assertEquals("Tagged", shadowOf(dialog).getTitle().toString());
		String info = shadowOf(dialog).getMessage().toString();
		assertTrue(info, info.contains(player.getString(R.string.info_artist, "The Artist")));
		assertTrue(info, info.contains(player.getString(R.string.info_album, "The Album")));
		assertTrue(info, info.contains(player.getString(R.string.info_comment, "A comment")));
		dialog.dismiss();
		this.host.run();

		// Not fetched: only the title and location.
		cell(player, 1).performLongClick();
		this.host.run();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Other", shadowOf(dialog).getTitle().toString());
		assertEquals(player.getString(R.string.info_location, other), shadowOf(dialog).getMessage().toString());
		dialog.dismiss();

		// Fetched but its file is gone: a toast, no info dialog.
		assertTrue(new File(this.host.service(AudioCacheService.class).getCacheItem(location).path).delete());
		// The cache entry still names a path, but its file was just deleted, so the tag cannot be
		// read.
		cell(player, 0).performLongClick();
		this.host.run();
		assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals(Integer.valueOf(3), shadowOf(player).getLastShownDialogId());
	}

	@Test
	public void gridSpanCountFollowsWidthOnlyWithAdaptiveColumns() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView adaptive = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		adaptive.setLayoutManager(manager);
		activity.setContentView(adaptive, new ViewGroup.LayoutParams(640, 100));
		assertEquals(3, manager.getSpanCount());
		// Runs the posted layout pass: before it the width is 0 and the count is the given 3;
		// after it, 640 pixels give 4.
		ShadowLooper.idleMainLooper();
		assertEquals(640, adaptive.getWidth());
		assertEquals(4, manager.getSpanCount());

		// Moved to a narrower view, it counts again from the given 3 columns, not from 4.
		adaptive.setLayoutManager(null);
		RecyclerView narrower = new RecyclerView(activity);
		// Accepted only because the manager was detached just above; RecyclerView refuses a
		// manager still attached to another view.
		narrower.setLayoutManager(manager);
		activity.setContentView(narrower, new ViewGroup.LayoutParams(480, 100));
		ShadowLooper.idleMainLooper();
		assertEquals(3, manager.getSpanCount());

		Resources base = activity.getResources();
		// Answers false for use_adaptive_columns and passes every other boolean to the real
		// resources.
		Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public boolean getBoolean(int id) {
				return id != R.bool.use_adaptive_columns && super.getBoolean(id);
			}
		};
		// Only this view's context sees the changed flag, while the manager below is still built
		// with the activity, so 3 at 640 pixels shows that the flag is taken from the attached
		// view's resources.
		RecyclerView fixed = new RecyclerView(new ContextWrapper(activity) {
			@Override
			public Resources getResources() {
				return resources;
			}
		});
		manager = new ColumnGridLayoutManager(activity, 3);
		fixed.setLayoutManager(manager);
		activity.setContentView(fixed, new ViewGroup.LayoutParams(640, 100));
		ShadowLooper.idleMainLooper();
		assertEquals(640, fixed.getWidth());
		assertEquals(3, manager.getSpanCount());
	}
}
