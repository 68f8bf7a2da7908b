/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * progress through the static helpers, and each request ends with a local broadcast of its
 * outcome. A loaded or expanded playlist is kept in a static field read through
 * getCurrentPlaylist, and expand and save work on whatever that field holds, so without a prior
 * load or setCurrentPlaylist they report an error. Cancellation sets a flag and marks the current
 * storage or expander as cancelled, and the worker checks these after each step.
 */
package com.dalnetor.tumi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands (if needed), and saves playlist.
 *
 * @see IntentService
 */
public class Audioplayer_1588403743_0ef8402f6f_PlaylistManager extends IntentService {
	// Actions or request IDs
	public static final String ACTION_LOAD = "com.dalnetor.tumi.Audioplayer_1588403743_0ef8402f6f.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL =
			"com.dalnetor.tumi.Audioplayer_1588403743_0ef8402f6f.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND =
			"com.dalnetor.tumi.Audioplayer_1588403743_0ef8402f6f.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.dalnetor.tumi.Audioplayer_1588403743_0ef8402f6f.PlaylistManager.action.SAVE";

	// Preferences for sharing status data, etc.
	private static final String PREFS_PLAYLIST_MANAGER_PREFERENCES =
			"com.dalnetor.tumi.Audioplayer_1588403743_0ef8402f6f.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/** Keys for the passed/returned intent extras */
	public static final String EXTRA_FILENAME = "com.dalnetor.tumi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dalnetor.tumi.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnetor.tumi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Whether to save the playlist after expanding a placeholder title/description/track type,
	 * if any.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalnetor.tumi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =
			"com.dalnetor.tumi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.dalnetor.tumi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalnetor.tumi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalnetor.tumi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.dalnetor.tumi.PlaylistManager.extra.STATUS";

	/** Broadcast events issued at the completion of successful or failed actions */
	public static final String BROADCAST_ERROR =
			"com.dalnetor.tumi.Audioplayer_1588403743_0ef8402f6f.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.dalnetor.tumi.Audioplayer_1588403743_0ef8402f6f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.dalnetor.tumi.Audioplayer_1588403743_0ef8402f6f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.dalnetor.tumi.Audioplayer_1588403743_0ef8402f6f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.dalnetor.tumi.Audioplayer_1588403743_0ef8402f6f.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Shared by every instance of the service and by callers through getCurrentPlaylist and
	 * setCurrentPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only in onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class clears it, so once a cancel arrives it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by each load and each save, so cancellation in onStartCommand or onDestroy reaches
	 * only the most recent storage object.
	 */
	private volatile Playlist.PlaylistStorage playlistStore;

	/**
	 * Replaced by each expand and kept here so a cancel request can reach the expander while it
	 * runs.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Common prefix of the action and broadcast names above; the extra keys use a different prefix
	 * and do not start with it.
	 */
	public static String getPackagePrefix() {
		return "com.dalnetor.tumi.Audioplayer_1588403743_0ef8402f6f.PlaylistManager.";
	}

	public Audioplayer_1588403743_0ef8402f6f_PlaylistManager() {
		super("Audioplayer_1588403743_0ef8402f6f_PlaylistManager");
	}

	/**
	 * Helper method to make an <code>ACTION_LOAD</code> intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent =
				new Intent(ACTION_LOAD, null, context, Audioplayer_1588403743_0ef8402f6f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
		// this extra gets one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliseconds) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistStorage();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the playlist's age is measured from the request, not
				// from when reading the file finished.
				final long requestedAt = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A failed or cancelled load that throws nothing leaves the status at LOADING and
				// the result null.
				if (!playlistStore.isFailed() && !playlistStore.isCancelled()) {
					final long ageMillis = requestedAt - playlistStore.timestamp;
					// A zero or negative max age turns the staleness check off. A negative age
					// means timestamp is later than the request time, and that also counts as
					// stale. Example: with max age 86,400,000 and an age of 90,000,000, the status
					// is STALE and the result stays null.
					if ((maxAgeMilliseconds > 0) && ((ageMillis < 0) ||
							(ageMillis > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e) {
				// A missing file gets its own status, separate from other I/O errors, and no stack
				// trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// UNKNOWN is returned when nothing has been written yet; since the value comes from
		// preferences, it reflects the last setStatus of any instance, even one already destroyed.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences store = contextWrapper.getSharedPreferences(
				PREFS_PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if ((store != null) && store.contains(PREF_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException for a stored string that is not a
			// PlaylistStatus name.
			result = PlaylistStatus.valueOf(
					store.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Expand any dynamic title, description, or track type descriptions contained in the playlist
	 *
	 * @param playlist       The playlist to expand
	 * @param filesResId     R.array.[playlist files]
	 * @param titlesResId          R.array.[playlist titles]
	 * @param descriptionsResId     R.array.[playlist descriptions]
	 * @param trackTypesResId R.array.[playlist track type descriptions]
	 * @return the expanded playlist if anything was expanded, or null otherwise
	 */
	private Playlist expandPlaylist(final Playlist playlist, final int filesResId,
			final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist expandedPlaylist = null;
		if (playlist != null) {
			final Resources resources = getResources();
			if (resources != null) {
				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (playlistExpander != null) {
					// Each of the four ids must name a string-array resource, or getStringArray
					// throws Resources.NotFoundException.
					final String[] filenames = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					// Playlist-level fields are copied onto the expander so they carry into the
					// playlist built by toPlaylist.
					playlistExpander.description = playlist.description;
					playlistExpander.image = playlist.image;
					playlistExpander.category = playlist.category;
					playlistExpander.trackType = playlist.trackType;
					expandedPlaylist = playlistExpander.expand(
							filenames, titles, descriptions, trackTypes).toPlaylist();
				}
			}
		}
		return expandedPlaylist;
	}

	/**
	 * Save the playlist through the store if anything was loaded
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename skips saving and falls through to
		// the ERROR_SAVING broadcast below, as does an IOException from the store.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStorage(playlist);
			if (playlistStore == null) return;
			try {
				// On success the method returns early, so the error status and broadcast below are
				// not sent.
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Record the updated current status in a shared preference so that clients can check
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus sees the new status before any broadcast that
		// follows.
		putStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * Notify listeners that the file has been saved
	 *
	 * @param filename The name or path of the saved file
	 *
	 * @see #EXTRA_FILENAME
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences store = getSharedPreferences(PREFS_PLAYLIST_MANAGER_PREFERENCES,
				MODE_PRIVATE);
		if (store != null) {
			final SharedPreferences.Editor editor = store.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Notify other activities about the error
	 *
	 * @param filename The name of the file being loaded, if any
	 * @param playlistId The name of the playlist, if any
	 *
	 * @see #EXTRA_STATUS
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this in-process manager; onCreate runs before any intent is
		// handled, so it exists when onHandleIntent needs it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked cancelled
		// when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
				(playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
		// An expander that is pending or running is cancelled whatever the current status.
		if ((playlistExpander != null) && (playlistExpander.isRunning() ||
				playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the max age is one day; createLoadIntent passes 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Check cancellation status
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// Playlist loaded
						if (loadedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before AudioService is told and before the broadcast, so
							// receivers calling getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							// AudioService is notified only for a fresh playlist that was not
							// cancelled. A stale or failed load does not notify it.
							AudioService.onPlaylistLoaded(loadedPlaylist);
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						// Playlist is probably stale... or something went wrong!
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the store failed or was cancelled without
						// throwing.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					// Reached for a null or empty filename; nothing is loaded.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename that is not empty; a null filename
					// passes this test, and the save then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this request started stops it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						expandedPlaylist = expandPlaylist(playlist, fileResId, titleResId,
								descriptionResId, trackTypesResId);
					}
					// Check cancellation status
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Expanded playlist loaded
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the playlist in a variable that main activities and services can
							// access
							currentPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// Saving comes after the expanded broadcast, so listeners get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, saveFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// at once instead of waiting behind the work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// expander as well.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
