package com.dalnetor.tumi;

/**
 * Fallback that opens dialog 2 with only the item's title and location. All other fields are
 * blank.
 */
final class Audioplayer_1588403743_0ef8402f6f$18 
implements Runnable {

	final Audioplayer_1588403743_0ef8402f6f activity;

	final AudioItem item;

	Audioplayer_1588403743_0ef8402f6f$18(
			Audioplayer_1588403743_0ef8402f6f activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {		
		activity.removeDialog(3);
		Audioplayer_1588403743_0ef8402f6f
			.hideProgress(activity);
		// Runs before infoDialogShown is set, which is the reverse of the order in $17.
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
