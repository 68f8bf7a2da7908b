package com.dalnetor.tumi;

/**
 * Closes dialog 3, fills the info fields from the track info and opens dialog 2.
 */
final class Audioplayer_1588403743_0ef8402f6f$17 
implements TrackInfoListener {

	final Audioplayer_1588403743_0ef8402f6f activity;

	final AudioItem item;


	Audioplayer_1588403743_0ef8402f6f$17(
		Audioplayer_1588403743_0ef8402f6f activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {		
		activity.removeDialog(3);
		Audioplayer_1588403743_0ef8402f6f.hideProgress(activity);
		activity.infoTitle = item.title;
		// A null trackInfo blanks artist, album and comment, so no values from a previously shown
		// item remain.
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
		activity.infoLocation = item.location;
		Audioplayer_1588403743_0ef8402f6f.updateInfoText(activity);
		// Set after the text update and before refreshState.
		activity.infoDialogShown = true;
		Audioplayer_1588403743_0ef8402f6f.refreshState(activity);
		activity.showDialog(2);
	}
}
