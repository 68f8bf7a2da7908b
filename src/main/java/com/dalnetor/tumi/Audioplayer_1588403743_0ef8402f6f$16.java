package com.dalnetor.tumi;

/**
 * Hands the load result for item on to the activity.
 */
final class Audioplayer_1588403743_0ef8402f6f$16 
implements AudioItemLoader.LoadListener {

	final Audioplayer_1588403743_0ef8402f6f activity;

	final AudioItem item;


	Audioplayer_1588403743_0ef8402f6f$16(
		Audioplayer_1588403743_0ef8402f6f activity, AudioItem item) {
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
