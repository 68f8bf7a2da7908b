package com.dalnetor.tumi;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure as a long toast. Dialog 2 is not opened.
 */
final class Audioplayer_1588403743_0ef8402f6f$19 
implements Runnable {

	final Audioplayer_1588403743_0ef8402f6f activity;


	Audioplayer_1588403743_0ef8402f6f$19(Audioplayer_1588403743_0ef8402f6f activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
