/*
 * Reads two grid layout values from app resources, so each can differ by resource qualifier, such
 * as screen width, without code changes.
 */
package com.dalnetor.tumi;

import android.content.Context;

final class ScreenUtils {
	private ScreenUtils() {
	}

	/**
	 * Whether a grid picks its column count from its width rather than keeping the given one.
	 */
	static boolean useAdaptiveColumns(Context context) {
		return context.getResources().getBoolean(R.bool.use_adaptive_columns);
	}

	/**
	 * The width, in pixels, that a grid's given columns are meant to share.
	 */
	static int getReferenceWidth(Context context) {
		// getDimensionPixelSize rounds the dimension to whole pixels.
		return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
	}
}
