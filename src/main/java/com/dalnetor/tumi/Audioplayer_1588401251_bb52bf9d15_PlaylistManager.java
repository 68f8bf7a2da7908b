/*
 * Handles load, expand, save and cancel requests for playlists as an IntentService, processing
 * queued intents one at a time on its worker thread and reporting each outcome as a local
 * broadcast. Each status change goes through setStatus, which writes it to a field and to private
 * shared preferences, so readStatus and the static is...() queries can follow progress from any
 * ContextWrapper. A loaded or expanded playlist is kept in the static currentPlaylist and handed
 * to AudioService. Expand and save both read that static playlist, so a load or setCurrentPlaylist
 * must come first to give them input. Cancel intents are acted on in onStartCommand, which flags
 * the cancelled field, the running storage and the expander that the worker checks.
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

import com.dalnetor.tumi.Playlist.PlaylistExpander;
import com.dalnetor.tumi.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists in the background,
 * reporting the outcome through local broadcasts and a status kept in shared preferences.
 */
public class Audioplayer_1588401251_bb52bf9d15_PlaylistManager extends IntentService
{
    /**
     * Shared-preferences file for the persisted status; saveStatus is called only with KEY_STATUS,
     * so that key is the one entry written here.
     */
    private static final String PREFS_NAME = "com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";


    /**
     * Actions read by onHandleIntent; CANCEL does its work in onStartCommand, and its queued copy
     * does nothing.
     */
    public static final String ACTION_LOAD = "com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15.PlaylistManager.action.CANCEL";

    /**
     * Actions of the replies sent through LocalBroadcastManager, each with CATEGORY_DEFAULT;
     * NOT_LOADED and ERROR also carry the status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15.PlaylistManager.broadcast.ERROR";


    /**
     * Request extras: a file in private storage and, for loads, a maximum age in milliseconds.
     */
    public static final String EXTRA_FILENAME = "com.dalnetor.tumi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnetor.tumi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Reply extras: the status name when a request did not succeed, and the id of the playlist
     * involved.
     */
    public static final String EXTRA_STATUS = "com.dalnetor.tumi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalnetor.tumi.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Expand extras: resource ids of the string arrays given to the expander, each read with a
     * default of 0, plus a flag asking to write the result to EXTRA_FILENAME afterwards.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dalnetor.tumi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalnetor.tumi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalnetor.tumi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalnetor.tumi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalnetor.tumi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /** The current playlist. */
    private static Playlist currentPlaylist;


    /**
     * These volatile fields are written by the worker thread in onHandleIntent and read or changed
     * by onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStorage playlistStorage;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and read by the load and expand branches; nothing clears it, so
     * it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper
     * depends on it.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Constructor.
     */
    public Audioplayer_1588401251_bb52bf9d15_PlaylistManager()
    {
        // The name passed to IntentService labels its worker thread.
        super("Audioplayer_1588401251_bb52bf9d15_PlaylistManager");
    }


    /**
     * Creates an {@link Intent} for loading a new playlist.
     * @param context The context.
     * @param filename The filename of a file in private internal storage, from which the playlist will be loaded.
     * @return An intent, which when supplied to {@link #startService(android.content.Intent)}, loads the specified playlist in the background.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Explicit intent aimed at this service with no data Uri; startService queues it for
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588401251_bb52bf9d15_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = any age is fine
        return intent;
    }


    /**
     * Loads a new playlist from the specified file.
     * @param filename The filename of a file in private internal storage, from which the playlist will be loaded.
     * @param maxAgeMilliSecs The maximum age of the saved playlist, or 0 to accept any age.
     * @return The playlist, or null if the load was cancelled, failed or found a stale playlist.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        // A new storage for each load is kept in the field so onStartCommand and onDestroy can
        // mark it cancelled while load runs.
        this.playlistStorage = new PlaylistStorage();

        if (this.playlistStorage != null)
        {
            try
            {
                // The time is taken before reading, so age counts from when the load began. For
                // example, a save at 1,000 and a start at 5,000 with a limit of 3,000 give an age
                // of 4,000, which is STALE.
                long nowMsecs = System.currentTimeMillis();
                // Cancellation and failure are read back from the storage's flags after this call;
                // FileNotFoundException and other IOExceptions are caught below instead.
                playlistStorage.load(this, filename);

                if (this.playlistStorage.isCancelled() || playlistStorage.isFailed())
                {
                    // No status is set here; the caller's own cancel checks decide what gets
                    // reported.
                    playlist = null;
                }
                else
                {
                    // A limit of 0 or less skips the age check, so any saved playlist is accepted.
                    if (maxAgeMilliSecs > 0L)
                    {
                        long ageMilliSecs = nowMsecs - playlistStorage.timestamp;
                        // NOTE: if the clock has been adjusted backwards since the playlist was saved, its age will be negative;
                        // such a playlist is treated as stale too.
                        if (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)
                        {
                            // Playlist is considered to be STALE, i.e. the playlist data was saved more than maxAgeMilliSecs ago.
                            setStatus(PlaylistStatus.STALE);
                            // Returning early skips createPlaylist, so the caller gets null and
                            // broadcasts NOT_LOADED with status STALE.
                            return null;
                        }
                    }

                    // Only fresh playlists reach AudioService, once the caller finds the load not
                    // cancelled; stale, missing and failed ones never do.
                    playlist = playlistStorage.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its IOException superclass so that a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null covers cancelled, failed, stale, missing and unreadable cases; the status set above
        // tells most of these apart.
        return playlist;
    }


    /**
     * Reads the value setStatus persisted and falls back to UNKNOWN when the key was never
     * written; it needs no service instance, only a ContextWrapper.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(KEY_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    /**
     * Prefix shared by every ACTION_ and BROADCAST_ constant; the EXTRA_ keys use a shorter prefix
     * and do not match it.
     */
    public static String getActionPrefix()
    {
        return "com.dalnetor.tumi.Audioplayer_1588401251_bb52bf9d15.PlaylistManager.";
    }


    /**
     * Replaces the static playlist that later EXPAND and SAVE intents read, including one stored
     * by an earlier load or expand.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Writes the specified playlist to the specified file.
     * @param playlist The playlist.
     * @param filename A filename in private internal storage.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename skips straight to the error path below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set before the write so that onDestroy leaves this storage alone instead
            // of marking it cancelled.
            setStatus(PlaylistStatus.SAVING);
            // The new storage wraps the playlist and replaces any storage an earlier load left in
            // the field.
            this.playlistStorage = new PlaylistStorage(playlist);
            if (playlistStorage == null)
            {
                return;
            }
            try
            {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error
                // broadcast.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached on invalid arguments or when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The in-memory copy feeds broadcastError and onDestroy; the persisted copy feeds readStatus.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        saveStatus(KEY_STATUS, status);
    }


    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn which file was written; no playlist id is attached.
        intent.putExtra(EXTRA_FILENAME, filename);

        this.localBroadcastManager.sendBroadcast(intent);
    }


    private void saveStatus(final String key, final PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit blocks until the write finishes and returns a success flag, which is
                // ignored here.
                editor.commit();
            }
        }
    }


    /**
     * Sends the current status as the reason, so callers set the status first. Extras are added
     * only when non-null: load and save errors carry the filename, and expand errors carry the
     * playlist id.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Null until a load succeeds, an expand succeeds or setCurrentPlaylist stores something.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * @return true, if currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Goes by the persisted status, so it reflects the last status written even after the
        // service instance has ended.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * @return true, if currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * @return true, if currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set up here because every branch of onHandleIntent may broadcast.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // While saving, the storage is left alone so an ongoing write is not marked cancelled;
        // otherwise a pending or running load is flagged so it can stop.
        if (status != PlaylistStatus.SAVING && playlistStorage != null &&
            (playlistStorage.isPending() || playlistStorage.isRunning()))
        {
            // Tell the playlist storage to stop loading the playlist.
            playlistStorage.state = PlaylistStorage.LoadState.CANCELLED;
        }

        // Unlike the storage, the expander is cancelled whatever the current status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            // Tell the playlist expander to stop expanding the playlist.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time; a null intent does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing age extra means one day; createLoadIntent always sends 0, which
                // accepts any age.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails without touching storage, giving ERROR_LOADING
                // and an ERROR broadcast.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins over the result: a flag on the service, the storage or an
                    // expander kept from an earlier expand in this instance turns even a
                    // successful load into CANCELLED_LOADING.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before AudioService is told, so later
                                // EXPAND or SAVE intents act on this playlist.
                                currentPlaylist = playlist;
                                // Hand the freshly loaded playlist to the audio service.
                                AudioService.onPlaylistLoaded(playlist);
                                intent1.putExtra(EXTRA_FILENAME, filename);
                                // Receivers get both the source file and the id of the loaded
                                // playlist.
                                intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.localBroadcastManager.sendBroadcast(intent1);
                            }
                        }
                        else
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind, for example STALE for a
                            // save older than the limit.
                            intent1.putExtra(EXTRA_STATUS, this.status.name());
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            this.localBroadcastManager.sendBroadcast(intent1);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is set even when there is nothing to expand; that case ends as
                // ERROR_EXPANDING below.
                setStatus(PlaylistStatus.EXPANDING);
                String pid = null;
                // Expansion always starts from the static current playlist, captured once so later
                // changes to the field do not affect this run.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null)
                {
                    pid = sourcePlaylist.id;

                    Playlist playlist = null;  // the final, expanded playlist

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test, but savePlaylist then ends with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                        if (sourcePlaylist != null)
                        {
                            Resources r = getResources();
                            if (r != null)
                            {
                                // The expander is kept in the field so onStartCommand and
                                // onDestroy can cancel it mid-run; it takes the id and name, and
                                // the lines below copy the remaining metadata.
                                playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (playlistExpander != null)
                                {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypeResId);

                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.image = sourcePlaylist.image;
                                    playlistExpander.category = sourcePlaylist.category;
                                    playlistExpander.trackType = sourcePlaylist.trackType;

                                    // The four arrays go to expand as read, and toPlaylist turns
                                    // its result into the new playlist.
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                            .toPlaylist();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before success, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is set before AudioService is notified; an optional save then
                        // moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service of the expansion.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the current one, so a
                            // later SAVE writes the expanded version.
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcastManager.sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs inside this same call, so expand and save both finish
                            // before the next queued intent starts.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // Reached when no Resources object was available or expansion produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                }
                else
                {
                    // With no current playlist, pid is still null, so this ERROR broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here on the main thread as soon as it arrives, not after the intents
        // queued ahead of it.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Set first so the worker's checks see it even when no storage or expander exists
                // yet.
                cancelled = true;

                // Tell the playlist storage to stop loading the playlist.
                if (playlistStorage != null)
                {
                    playlistStorage.state = PlaylistStorage.LoadState.CANCELLED;
                }

                // Tell the playlist expander to stop expanding the playlist.
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // stopSelf() without a start id stops the service even if other intents are still
                // queued, which leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass still queues every intent, the cancel included, for onHandleIntent, where
        // a cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
