/*
 * Shows the current playlist as a grid and drives fetching and track info from it. onCreate
 * registers playlistReceiver and asks the playlist manager to load PLAYLIST_FILENAME. A missing
 * playlist makes the activity request an expanded default one, and a loaded or expanded one is
 * copied into items for ItemAdapter. A tap runs loadItem through AudioItemLoader, whose results
 * reach handleLoadResult and errorMessage via ItemLoadListener. A long press runs showTrackInfo,
 * which ends in TrackInfoDialogListener, ItemInfoFallback or TrackInfoErrorToast, and these
 * helpers set the shared status and info fields that refreshState and updateInfoText turn into
 * text.
 */
package com.dalnetor.tumi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player screen: the current playlist's items in a grid, a progress bar and a status line.
 * Tapping an item fetches its audio into the cache; a long press shows its track info.
 */
public class Audioplayer_1588403743_0ef8402f6f extends Activity {
	/**
	 * The initial load and the default expansion pass the same name.
	 */
	private static final String PLAYLIST_FILENAME = "playlist.json";
	private static final int COLUMNS = 3;

	/**
	 * Set by ItemLoadListener for codes -1 and -3, and cleared when a fetch starts. While it is
	 * non-null, refreshState shows it instead of statusText.
	 */
	String errorMessage;
	/**
	 * The info fields feed dialog 2: infoTitle is its title, and the rest pass through
	 * updateInfoText into infoText. Both helpers that open the dialog overwrite every field first.
	 */
	String infoTitle = "";
	String infoArtist;
	String infoAlbum;
	String infoComment;
	String infoExtra;
	String infoLocation;
	/**
	 * True from when dialog 2 is requested until its dismiss listener runs.
	 */
	boolean infoDialogShown;
	private String infoText = "";
	private String statusText = "";
	/** The local file of each fetched item, by the item's location. */
	private final Map<String, String> localPaths = new HashMap<String, String>();
	/**
	 * The adapter reads this list, and showPlaylist replaces its contents and notifies the
	 * adapter.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private ProgressBar progressBar;
	private TextView statusView;
	private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
	private AudioItemLoader itemLoader;
	private LocalBroadcastManager localBroadcastManager;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter holds four actions, so the final else covers both PLAYLIST_LOADED and
			// PLAYLIST_EXPANDED. Each one shows whatever playlist the manager now holds as
			// current.
			if(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				Audioplayer_1588403743_0ef8402f6f.this.expandDefaultPlaylist();
			}
			else if(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.BROADCAST_ERROR.equals(action)) {
				Audioplayer_1588403743_0ef8402f6f activity = Audioplayer_1588403743_0ef8402f6f.this;
				// EXTRA_STATUS fills the error format. errorMessage is left alone, so a fetch
				// error still set would win on the status line.
				activity.statusText = activity.getString(R.string.status_playlist_error,
						intent.getStringExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_STATUS));
				Audioplayer_1588403743_0ef8402f6f.hideProgress(activity);
				Audioplayer_1588403743_0ef8402f6f.refreshState(activity);
			}
			else {
				Audioplayer_1588403743_0ef8402f6f.this.showPlaylist(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audioplayer);
		this.progressBar = this.findViewById(R.id.progress);
		this.statusView = this.findViewById(R.id.status);
		RecyclerView list = this.findViewById(R.id.list);
		list.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
		this.adapter = new ItemAdapter();
		list.setAdapter(this.adapter);
		this.itemLoader = new AudioItemLoader(this);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load starts, so its result cannot arrive unheard,
		// and it is unregistered in onDestroy.
		this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);

		this.statusText = this.getString(R.string.status_loading_playlist);
		Audioplayer_1588403743_0ef8402f6f.refreshState(this);
		this.startService(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
		super.onDestroy();
	}

	/**
	 * With no saved playlist, a new one is built from the playlist arrays and saved.
	 */
	private void expandDefaultPlaylist() {
		// The current playlist is replaced by a new one with the resource id and name before the
		// expand request is sent. That request carries four array resource ids, the playlist file
		// name and the save flag.
		Audioplayer_1588401251_bb52bf9d15_PlaylistManager.setCurrentPlaylist(
				new Playlist(this.getString(R.string.playlist_id), this.getString(R.string.playlist_name)));
		Intent intent = new Intent(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_1588401251_bb52bf9d15_PlaylistManager.class);
		intent.putExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Audioplayer_1588401251_bb52bf9d15_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		this.startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		this.items.clear();
		// Copying into items keeps the adapter's list separate from the playlist object. Example:
		// a playlist named Mix with 12 items gives status_playlist formatted with Mix and 12.
		this.items.addAll(playlist.items);
		this.adapter.notifyDataSetChanged();
		this.statusText = this.getString(R.string.status_playlist, playlist.name, playlist.items.size());
		Audioplayer_1588403743_0ef8402f6f.hideProgress(this);
		Audioplayer_1588403743_0ef8402f6f.refreshState(this);
	}

	/**
	 * Fetches the item's audio into the cache. A failed or cancelled fetch ends the progress and
	 * shows its message.
	 */
	private void loadItem(AudioItem item) {
		// Clearing the old error first lets the fetching status show instead.
		this.errorMessage = null;
		this.statusText = this.getString(R.string.status_fetching, item.title);
		this.progressBar.setVisibility(View.VISIBLE);
		Audioplayer_1588403743_0ef8402f6f.refreshState(this);
		final AudioItemLoader.LoadListener listener = new ItemLoadListener(this, item);
		// ItemLoadListener only stores the message, so this wrapper hides the bar and refreshes
		// the line on a negative code. Example: code -1 sets errorMessage, hides the bar and shows
		// the unable-to-fetch text, while code 2 for DOWNLOADING changes nothing on screen. A
		// success goes to handleLoadResult, which hides and refreshes by itself.
		this.itemLoader.load(item, new AudioItemLoader.LoadListener() {
			@Override
			public void onLoaded(PlaylistResult result) {
				listener.onLoaded(result);
			}

			@Override
			public void onStatus(String message, int code) {
				listener.onStatus(message, code);
				if(code < 0) {
					Audioplayer_1588403743_0ef8402f6f.hideProgress(Audioplayer_1588403743_0ef8402f6f.this);
					Audioplayer_1588403743_0ef8402f6f.refreshState(Audioplayer_1588403743_0ef8402f6f.this);
				}
			}
		});
	}

	/**
	 * Shows the progress dialog, then the item's track info: from its tag when it has been fetched,
	 * else only its title and location.
	 */
	private void showTrackInfo(final AudioItem item) {
		// Dialog 3 is the indeterminate reading dialog, and each of the three ending helpers
		// removes it.
		this.showDialog(3);
		this.progressBar.setVisibility(View.VISIBLE);
		final String path = this.localPaths.get(item.location);
		// localPaths is filled only by handleLoadResult, so an item not fetched since this
		// activity was created takes the fallback at once.
		if(path == null) {
			new ItemInfoFallback(this, item).run();
			return;
		}

		final TrackInfoListener listener = new TrackInfoDialogListener(this, item);
		final Runnable onError = new TrackInfoErrorToast(this);
		new AsyncTask<Void, Void, TrackInfo>() {
			// Set on the worker thread and read in onPostExecute on the main thread, which runs
			// after doInBackground returns.
			private IOException error;

			@Override
			protected TrackInfo doInBackground(Void... params) {
				try {
					return TrackInfo.read(path);
				}
				catch(IOException exception) {
					this.error = exception;
					return null;
				}
			}

			@Override
			protected void onPostExecute(TrackInfo trackInfo) {
				if(this.error != null) {
					onError.run();
				}
				else {
					// A null result without an exception also lands here, and
					// TrackInfoDialogListener blanks the tag fields for it.
					listener.onTrackInfo(trackInfo);
				}
			}
		}.execute();
	}

	static void handleLoadResult(Audioplayer_1588403743_0ef8402f6f activity, AudioItem item, PlaylistResult result) {
		// Keyed by the item's location, which is also the fetch URI, so a later long press on the
		// same item can read the file's tag.
		activity.localPaths.put(item.location, result.path);
		activity.statusText = activity.getString(R.string.status_fetched, item.title);
		Audioplayer_1588403743_0ef8402f6f.hideProgress(activity);
		Audioplayer_1588403743_0ef8402f6f.refreshState(activity);
	}

	static void hideProgress(Audioplayer_1588403743_0ef8402f6f activity) {
		activity.progressBar.setVisibility(View.GONE);
	}

	/**
	 * The info dialog's text: a line for each info field that has a value.
	 */
	static void updateInfoText(Audioplayer_1588403743_0ef8402f6f activity) {
		StringBuilder text = new StringBuilder();
		String[] lines = {
				activity.infoLine(R.string.info_artist, activity.infoArtist),
				activity.infoLine(R.string.info_album, activity.infoAlbum),
				activity.infoLine(R.string.info_comment, activity.infoComment),
				activity.infoExtra,
				activity.infoLine(R.string.info_location, activity.infoLocation)};
		for(String line : lines) {
			if(line != null && line.length() > 0) {
				// The newline goes only between kept lines, so empty fields leave no blank lines.
				// Example: artist X and location u, with album, comment and extra empty, give the
				// info_artist line and the info_location line joined by one newline. infoExtra is
				// used as it is, without a format.
				text.append(text.length() > 0 ? "\n" : "").append(line);
			}
		}

		activity.infoText = text.toString();
	}

	private String infoLine(int format, String value) {
		// Returning "" for a null or empty value makes updateInfoText skip the line.
		return value == null || value.length() == 0 ? "" : this.getString(format, value);
	}

	/**
	 * The status line shows the last error while there is one.
	 */
	static void refreshState(Audioplayer_1588403743_0ef8402f6f activity) {
		activity.statusView.setText(activity.errorMessage != null ? activity.errorMessage : activity.statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if(id == 2) {
			// The dialog takes infoTitle and infoText as they are when it is built.
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(this.infoTitle).setMessage(this.infoText)
					.setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					Audioplayer_1588403743_0ef8402f6f.this.infoDialogShown = false;
					// Removing the dialog drops the activity's cached instance, so the next
					// showDialog(2) builds it again with the current text instead of reusing the
					// old one.
					Audioplayer_1588403743_0ef8402f6f.this.removeDialog(2);
				}
			});
			return dialog;
		}

		if(id == 3) {
			// The ending helpers each call removeDialog(3), so a new dialog is built for every
			// long press.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(this.getString(R.string.reading_track_info));
			return dialog;
		}

		return super.onCreateDialog(id);
	}

	private final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = Audioplayer_1588403743_0ef8402f6f.this.getLayoutInflater().inflate(R.layout.audioplayer_item, parent, false);
			// ViewHolder is abstract, hence the empty anonymous subclass.
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = Audioplayer_1588403743_0ef8402f6f.this.items.get(position);
			((TextView)holder.itemView).setText(item.title);
			// Listeners are set anew on every bind, so a recycled view acts on the item now at its
			// position.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Audioplayer_1588403743_0ef8402f6f.this.loadItem(item);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Audioplayer_1588403743_0ef8402f6f.this.showTrackInfo(item);
					return true;
				}
			});
		}

		@Override
		public int getItemCount() {
			return Audioplayer_1588403743_0ef8402f6f.this.items.size();
		}
	}

	/**
	 * Hands the load result for item on to the activity.
	 */
	static final class ItemLoadListener implements AudioItemLoader.LoadListener {
		final Audioplayer_1588403743_0ef8402f6f activity;

		final AudioItem item;

		ItemLoadListener(Audioplayer_1588403743_0ef8402f6f activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(PlaylistResult result) {
			Audioplayer_1588403743_0ef8402f6f.handleLoadResult(activity, item, result);
		}

		@Override
		public final void onStatus(String message, int code) {
			// Only codes -3 and -1 store the message. Other codes are dropped, and a later message
			// overwrites an earlier one.
			if (code == -3 || code == -1) {
				activity.errorMessage = message;
			}
		}
	}

	/**
	 * Closes dialog 3, fills the info fields from the track info and opens dialog 2.
	 */
	static final class TrackInfoDialogListener implements TrackInfoListener {
		final Audioplayer_1588403743_0ef8402f6f activity;

		final AudioItem item;

		TrackInfoDialogListener(Audioplayer_1588403743_0ef8402f6f activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			activity.removeDialog(3);
			Audioplayer_1588403743_0ef8402f6f.hideProgress(activity);
			activity.infoTitle = item.title;
			// A null trackInfo blanks artist, album and comment, so no values from a previously
			// shown item remain.
			if (trackInfo != null) {
				activity.infoArtist = trackInfo.artist;
				activity.infoAlbum = trackInfo.album;
				activity.infoComment = trackInfo.comment;
			} else {
				activity.infoArtist = "";
				activity.infoAlbum = "";
				activity.infoComment = "";
			}
			activity.infoExtra = "";
			// The location comes from the playlist item, not from the tag.
			activity.infoLocation = item.location;
			Audioplayer_1588403743_0ef8402f6f.updateInfoText(activity);
			// Set after the text update and before refreshState.
			activity.infoDialogShown = true;
			Audioplayer_1588403743_0ef8402f6f.refreshState(activity);
			activity.showDialog(2);
		}
	}

	/**
	 * Fallback that opens dialog 2 with only the item's title and location. All other fields are
	 * blank.
	 */
	static final class ItemInfoFallback implements Runnable {
		final Audioplayer_1588403743_0ef8402f6f activity;

		final AudioItem item;

		ItemInfoFallback(Audioplayer_1588403743_0ef8402f6f activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			Audioplayer_1588403743_0ef8402f6f.hideProgress(activity);
			// Runs before infoDialogShown is set, which is the reverse of the order in
			// TrackInfoDialogListener.
			Audioplayer_1588403743_0ef8402f6f.refreshState(activity);
			activity.infoTitle = item.title;
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoComment = "";
			activity.infoExtra = "";
			activity.infoLocation = item.location;
			Audioplayer_1588403743_0ef8402f6f.updateInfoText(activity);
			activity.infoDialogShown = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and reports the failure as a long toast. Dialog 2 is not opened.
	 */
	static final class TrackInfoErrorToast implements Runnable {
		final Audioplayer_1588403743_0ef8402f6f activity;

		TrackInfoErrorToast(Audioplayer_1588403743_0ef8402f6f activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
