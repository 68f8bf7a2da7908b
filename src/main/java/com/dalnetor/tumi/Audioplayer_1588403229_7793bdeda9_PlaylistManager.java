/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Progress is reported
 * through a status kept in shared preferences, and results go out as local broadcasts. Callers
 * send LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent handles the first three one at a time,
 * while CANCEL acts in onStartCommand: it sets the cancelled flag and cancels the current loader
 * and expander. The working playlist lives in a static field, so EXPAND and SAVE use whatever the
 * last successful LOAD or EXPAND, or setCurrentPlaylist, put there. Static helpers read the stored
 * status so other components can ask whether work is under way.
 */
package com.dalnetor.tumi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588403229_7793bdeda9_PlaylistManager extends IntentService {
	// Volatile so that onStartCommand can cancel them while
	// onHandleIntent runs on the worker thread.
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	// The most recently loaded or expanded Playlist.
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the stored status. broadcastError puts this value into EXTRA_STATUS, so setStatus
	 * must run before each broadcastError call.
	 */
	private volatile PlaylistStatus status = 
		PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared in this class. Once set, any later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Serves as the shared-preferences file name and as the prefix of the action and broadcast
	 * names; getPrefix returns it with a trailing dot.
	 */
	private static final String PREFS = "com.dalnetor.tumi.Audioplayer_1588403229_7793bdeda9.PlaylistManager";
	private static final String PROP_STATUS = "STATUS";
	private static final String LOAD = PREFS + ".action.LOAD";
	private static final String EXPAND = PREFS + ".action.EXPAND";
	private static final String SAVE = PREFS + ".action.SAVE";
	private static final String CANCEL = PREFS + ".action.CANCEL";
	public static final String PLAYLIST_LOADED = PREFS + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = PREFS + ".broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PREFS + ".broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED = PREFS + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR = PREFS + ".broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.dalnetor.tumi.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.dalnetor.tumi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dalnetor.tumi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnetor.tumi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalnetor.tumi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalnetor.tumi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalnetor.tumi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalnetor.tumi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalnetor.tumi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audioplayer_1588403229_7793bdeda9_PlaylistManager() {
		super("Audioplayer_1588403229_7793bdeda9_PlaylistManager");
	}

	/*
	 * Builds the LOAD intent. A max age of zero disables the
	 * age check, so any readable playlist file is loaded.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1588403229_7793bdeda9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Stores a new PlaylistStorage in the loader field before loading, so a CANCEL can reach it
	 * mid-load. Returns a playlist only when the load was neither cancelled nor failed and the
	 * file is fresh enough. Otherwise it returns null and leaves the status as STALE, NOT_FOUND or
	 * ERROR_LOADING. After a cancelled or failed load, the status stays at the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistStorage();
		if (this.loader != null) {
			try {
				long fetch = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					// Age runs from the moment before loading back to the stored timestamp. With
					// maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, the age exceeds
					// maxAge and the result is STALE. A timestamp in the future gives a negative
					// age, which also counts as stale.
					long age = fetch - this.loader.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.loader.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PROP_STATUS)) {
			String statusValue = prefs.getString(PROP_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusValue);
		}
		return playlistStatus;
	}
	public static String getPrefix() {
		return PREFS + ".";
	}
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING and no save attempt.
	 * Otherwise it moves the status through SAVING to SAVED or ERROR_SAVING and broadcasts the
	 * matching outcome.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// The save storage replaces the loader field, so a CANCEL during a save targets this
			// object. onDestroy leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistStorage(playlist);
			try {
				if ((this.loader != null)) {
					this.loader.save(this, fileName);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(fileName);
				} else {
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(fileName, null);
			}
		}
	}
	/**
	 * Updates the field and the stored copy together, so readStatus callers in other components
	 * see the same state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(PROP_STATUS, status);
	}
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcast);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	private void saveStatus(String prop, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prop, status.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// on the worker thread.
				editor.commit();
			}
		}
	}
	/**
	 * Adds the filename and playlist id only when they are non-null, so receivers must tolerate
	 * missing extras.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		this.broadcaster.sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // While saving, the loader is not marked cancelled, so a save in progress is left to
	    // finish. The expander is still cancelled.
	    if (this.status != PlaylistStatus.SAVING) {
	    	if (this.loader != null && (this.loader.isPending()
	    			|| this.loader.isRunning())) {
	    		this.loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
	    	}
	    }
	    if (this.expander != null && (this.expander.isRunning() 
	    		|| this.expander.isPending())) {
			this.expander.cancel();
	    }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may pass a null intent; there is nothing to do then.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (LOAD.equals(action)) {
			// LOADING is stored before the filename is validated, so observers briefly see LOADING
			// even for a request that ends in ERROR_LOADING.
			this.setStatus(PlaylistStatus.LOADING);
			// Expect the filename to exist in the Intent.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day; zero disables the age check.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			Playlist playlist = this.loadPlaylist(filename, maxAge);
			// Cancellation is checked before the result, so a playlist loaded just before a CANCEL
			// is discarded. A cancelled expander left over from an earlier EXPAND in this instance
			// also triggers this branch.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled())
				|| (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    // The static field is replaced before AudioService is notified and the
				    // broadcast is sent, so receivers calling getCurrentPlaylist get the new
				    // playlist.
				    Audioplayer_1588403229_7793bdeda9_PlaylistManager.currentPlaylist = playlist;
					AudioService.onPlaylistLoaded(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(broadcast);
				}
			} 
			else {
				// The load ended without cancellation and without a playlist. EXTRA_STATUS tells
				// receivers whether it was STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
				// storage reported failure.
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcast);
			}
		} 
		else if (EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Audioplayer_1588403229_7793bdeda9_PlaylistManager.currentPlaylist;
			if (playlist != null) {
				String id = playlist.id;
				// Callers must supply all four array resource ids; a missing extra reads as 0.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename does not: the flag is read,
				// and savePlaylist then reports ERROR_SAVING. For example, null plus a true flag
				// gives a broadcast PLAYLIST_EXPANDED followed by an ERROR with ERROR_SAVING.
				boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Resources resources = null;
				Playlist expanded = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				} 
				else if (playlist != null && (resources = this.getResources()) != null) {
					// Assigned to the field as well as the local, so onStartCommand can cancel the
					// expansion while it runs.
					Playlist.PlaylistExpander expander = this.expander = 
						new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] types = resources.getStringArray(trackTypesId);
						// Copies the metadata that the expander's constructor does not take, so
						// the expanded playlist keeps it.
						expander.description = playlist.description;
						expander.image = playlist.image;
						expander.category = playlist.category;
						expander.trackType = playlist.trackType;
						expanded = expander.expand(files, titles, descriptions, types).toPlaylist();
					}
				}
				
				// Checked after toPlaylist, so a CANCEL arriving during expansion discards the result.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, id);
					return;
				}
				
				if (expanded != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the static field changes, so
					// during this call getCurrentPlaylist still returns the unexpanded one.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1588403229_7793bdeda9_PlaylistManager.currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						this.broadcaster.sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so the stored status then moves
					// on to SAVING and SAVED or ERROR_SAVING.
					if (save) {
						this.savePlaylist(expanded, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, id);
				} 
			} 
			else {
				// EXPAND needs a current playlist from an earlier LOAD or EXPAND, or from
				// setCurrentPlaylist.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
		}
		else if (SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If there is no current playlist or no filename, savePlaylist replaces the SAVING
			// status with ERROR_SAVING.
			savePlaylist(Audioplayer_1588403229_7793bdeda9_PlaylistManager.currentPlaylist, filename);
		} else if (CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the running work.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any pending or
				// running expander.
				this.stopSelf();
			}
		}
	    // CANCEL still goes to the superclass and is queued, reaching onHandleIntent, where it
	    // does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
}
