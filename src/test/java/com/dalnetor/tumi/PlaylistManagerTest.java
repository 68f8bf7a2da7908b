/*
 * Starts the playlist service with the same intents the app builds, lets the AndroidHost run them,
 * and captures every broadcast the service sends over LocalBroadcastManager. Each run call clears
 * the captured list first, so a test sees only the broadcasts of the job it just started, in the
 * order they were sent. Results are read from each broadcast's action and status extra and from
 * the static current playlist, which setUp clears because all tests share it. The two other
 * service classes are checked against the same files and intents.
 */
package com.dalnetor.tumi;

import static com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15_PlaylistManager.BROADCAST_ERROR;
import static com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
import static com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15_PlaylistManager.BROADCAST_PLAYLIST_LOADED;
import static com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
import static com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15_PlaylistManager.BROADCAST_PLAYLIST_SAVED;
import static com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_FILENAME;
import static com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_PLAYLIST_ID;
import static com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15_PlaylistManager.getCurrentPlaylist;
import static com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The registered playlist service's jobs, started with its own intents as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver in arrival order: index 0 is the job's first broadcast, index 1 its
	 * next.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private AndroidHost host;

	@Before
	public void setUp() {
		host = new AndroidHost();
		// The current playlist is static, so a playlist left by another test would otherwise leak
		// in.
		setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR,
				Audioplayer_1588403229_7793bdeda9_PlaylistManager.PLAYLIST_LOADED,
				Audioplayer_1588403743_0ef8402f6f_PlaylistManager.BROADCAST_PLAYLIST_LOADED}) {
			filter.addAction(action);
		}
		// An intent matches a filter only if the filter lists every category the intent carries,
		// so this also lets through broadcasts that carry the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void loadReadsSavedPlaylist() throws IOException {
		// A current timestamp keeps the file young enough to load.
		write("fresh.json", playlistJson("load-1", System.currentTimeMillis()));
		Intent loaded = run(load("fresh.json"));
		assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
		assertEquals("load-1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(2, getCurrentPlaylist().items.size());
		assertEquals("http://host/2.mp3", getCurrentPlaylist().items.get(1).location);

		// The two older snapshots of the service (not in the manifest) still load the same file.
		assertEquals(Audioplayer_1588403229_7793bdeda9_PlaylistManager.PLAYLIST_LOADED,
				run(Audioplayer_1588403229_7793bdeda9_PlaylistManager.loadIntent(app, "fresh.json")).getAction());
		assertEquals(2, Audioplayer_1588403229_7793bdeda9_PlaylistManager.getCurrentPlaylist().items.size());
		assertEquals(Audioplayer_1588403743_0ef8402f6f_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				run(Audioplayer_1588403743_0ef8402f6f_PlaylistManager.createLoadIntent(app, "fresh.json")).getAction());
		assertEquals(2, Audioplayer_1588403743_0ef8402f6f_PlaylistManager.getCurrentPlaylist().items.size());
	}

	@Test
	public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws IOException {
		write("old.json", playlistJson("load-2", 1000L));
		// A timestamp of 1000 ms lies far more than 60000 ms in the past, so the file is reported
		// STALE and not loaded.
		assertStatus(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE, run(load("old.json")
				.putExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L)));
		assertStatus(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND, run(load("missing.json")));
		write("broken.json", "not a playlist");
		// Unparsable content sends NOT_LOADED but leaves the status at LOADING rather than at an
		// error status.
		assertStatus(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.LOADING, run(load("broken.json")));
		// An empty name counts as an error, not as a missing file, and is sent as BROADCAST_ERROR.
		assertStatus(BROADCAST_ERROR, PlaylistStatus.ERROR_LOADING, run(load("")));
		// None of the four failed loads sets a current playlist.
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void expandAddsItemPerFileAndSaves() throws ReflectiveOperationException {
		Playlist source = new Playlist("expand-1", "Expanded");
		source.trackType = "podcast";
		setCurrentPlaylist(source);
		Intent expanded = run(expand().putExtra(EXTRA_FILENAME, "expanded.json")
				.putExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
		assertEquals(BROADCAST_PLAYLIST_EXPANDED, expanded.getAction());
		assertEquals("expand-1", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(BROADCAST_PLAYLIST_SAVED, received.get(1).getAction());
		String[] files = app.getResources().getStringArray(R.array.playlist_files);
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		List<AudioItem> items = getCurrentPlaylist().items;
		assertEquals(files.length, items.size());
		// Item i takes its location and title from entry i of the file and title arrays.
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], items.get(i).location);
			assertEquals(titles[i], items.get(i).title);
		}
		assertEquals("speech", items.get(1).trackType);
		// Item 2 carries "podcast", the track type set on the source playlist above.
		assertEquals("podcast", items.get(2).trackType);
		// assertSame requires the playback side to hold the very playlist object that is now
		// current, not the source.
		assertSame(getCurrentPlaylist(), handedToAudioService());

		// The two older snapshots also hand the expanded playlist, not its source, to AudioService.
		Audioplayer_1588403229_7793bdeda9_PlaylistManager.setCurrentPlaylist(source);
		// setClass and setAction point the same resource-id extras at another service class, whose
		// expand action is built from getPrefix().
		run(expand().setClass(app, Audioplayer_1588403229_7793bdeda9_PlaylistManager.class)
				.setAction(Audioplayer_1588403229_7793bdeda9_PlaylistManager.getPrefix() + "action.EXPAND"));
		// The size equals the file count only if the expanded list, not the empty source, was
		// handed over.
		assertEquals(files.length, handedToAudioService().items.size());
		Audioplayer_1588403743_0ef8402f6f_PlaylistManager.setCurrentPlaylist(source);
		run(expand().setClass(app, Audioplayer_1588403743_0ef8402f6f_PlaylistManager.class)
				.setAction(Audioplayer_1588403743_0ef8402f6f_PlaylistManager.ACTION_EXPAND));
		assertSame(Audioplayer_1588403743_0ef8402f6f_PlaylistManager.getCurrentPlaylist(), handedToAudioService());

		setCurrentPlaylist(null);
		// Loading the file named in EXTRA_FILENAME proves that the save requested with the expand
		// really wrote it.
		assertEquals(BROADCAST_PLAYLIST_LOADED, run(load("expanded.json")).getAction());
		assertEquals(files.length, getCurrentPlaylist().items.size());
	}

	@Test
	public void saveWritesFileThatLoadReadsBack() {
		Playlist playlist = new Playlist("save-1", "Saved");
		AudioItem item = new AudioItem();
		item.title = "Only";
		item.location = "http://host/only.mp3";
		playlist.items.add(item);
		setCurrentPlaylist(playlist);
		Intent saved = run(save("saved.json"));
		assertEquals(BROADCAST_PLAYLIST_SAVED, saved.getAction());
		assertEquals("saved.json", saved.getStringExtra(EXTRA_FILENAME));

		setCurrentPlaylist(null);
		assertEquals(BROADCAST_PLAYLIST_LOADED, run(load("saved.json")).getAction());
		Playlist loaded = getCurrentPlaylist();
		assertEquals("save-1", loaded.id);
		assertEquals(1, loaded.items.size());
		assertEquals("Only", loaded.items.get(0).title);
		assertEquals("http://host/only.mp3", loaded.items.get(0).location);
	}

	@Test
	public void expandAndSaveWithoutCurrentPlaylistReportErrors() {
		// Both jobs need a current playlist; with none, each sends BROADCAST_ERROR with its own
		// status.
		assertStatus(BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING, run(expand()));
		assertStatus(BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING, run(save("none.json")));
	}

	@Test
	public void cancelStopsLaterLoadAndExpand() throws IOException {
		write("cancel.json", playlistJson("cancel-file", System.currentTimeMillis()));
		setCurrentPlaylist(new Playlist("cancel-1", "Cancelled"));
		// Cancelling sends no broadcast, so run returns null; what it sets then stops the next
		// load and the next expand.
		assertNull(run(intent(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.ACTION_CANCEL)));
		assertStatus(BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING, run(load("cancel.json")));
		assertStatus(BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING, run(expand()));
		// The playlist set before cancelling is untouched: the load did not replace it and the
		// expand added no items.
		assertEquals("cancel-1", getCurrentPlaylist().id);
		assertTrue(getCurrentPlaylist().items.isEmpty());
	}

	@Test
	public void statusQueriesAnswerFromStoredStatus() throws IOException {
		// A JSON array is not a playlist object, so the load stops and leaves LOADING stored.
		write("broken.json", "[]");
		run(load("broken.json"));
		assertStatusQueries(PlaylistStatus.LOADING, true, false, false);

		// No job ends in EXPANDING, so the status that one under way leaves is stored here.
		app.getSharedPreferences("com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15.PlaylistManager", 0)
				.edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		assertStatusQueries(PlaylistStatus.EXPANDING, true, true, true);
	}

	private void assertStatusQueries(PlaylistStatus status, boolean loadingOrExpanding,
			boolean savingOrExpanding, boolean expanding) {
		assertEquals(status, Audioplayer_1588401251_bb52bf9d15_PlaylistManager.readStatus(app));
		assertEquals(loadingOrExpanding, Audioplayer_1588401251_bb52bf9d15_PlaylistManager.isLoadingOrExpanding(app));
		assertEquals(savingOrExpanding, Audioplayer_1588401251_bb52bf9d15_PlaylistManager.isSavingOrExpanding(app));
		assertEquals(expanding, Audioplayer_1588401251_bb52bf9d15_PlaylistManager.isExpanding(app));
	}

	/** The playlist that the playback side was last handed. */
	private static Playlist handedToAudioService() throws ReflectiveOperationException {
		// Reads AudioService's private field playlist; get(null) works only because the field is
		// static, and a renamed field throws NoSuchFieldException.
		Field field = AudioService.class.getDeclaredField("playlist");
		field.setAccessible(true);
		return (Playlist) field.get(null);
	}

	/**
	 * Starts the service and lets the host run the job to its end; returns the first broadcast
	 * sent, or null when the job sent none.
	 */
	private Intent run(Intent intent) {
		received.clear();
		app.startService(intent);
		host.run();
		return received.isEmpty() ? null : received.get(0);
	}

	private Intent intent(String action) {
		return new Intent(action, null, app, Audioplayer_1588401251_bb52bf9d15_PlaylistManager.class);
	}

	private Intent load(String filename) {
		return Audioplayer_1588401251_bb52bf9d15_PlaylistManager.createLoadIntent(app, filename);
	}

	private Intent save(String filename) {
		return intent(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.ACTION_SAVE).putExtra(EXTRA_FILENAME, filename);
	}

	private Intent expand() {
		// All four extras are resource ids of string arrays, which the service reads from the
		// app's resources.
		return intent(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.ACTION_EXPAND)
				.putExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
						R.array.playlist_descriptions)
				.putExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
						R.array.playlist_track_types);
	}

	private void write(String filename, String content) throws IOException {
		// MODE_PRIVATE writes into the app's files directory, where the load jobs above find the
		// file by name.
		try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String playlistJson(String id, long timestamp) {
		// The JSON is built by concatenation, so id must not contain quotes or backslashes; the
		// timestamp decides whether a load calls the file stale.
		return "{\"id\":\"" + id + "\",\"name\":\"Saved\",\"timestamp\":" + timestamp + ",\"items\":["
				+ "{\"title\":\"One\",\"location\":\"http://host/1.mp3\"},"
				+ "{\"title\":\"Two\",\"location\":\"http://host/2.mp3\"}]}";
	}

	private static void assertStatus(String action, PlaylistStatus status, Intent broadcast) {
		// Throws NullPointerException when the job sent no broadcast; the status extra is compared
		// as the enum's name.
		assertEquals(action, broadcast.getAction());
		assertEquals(status.name(), broadcast.getStringExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_STATUS));
	}
}
