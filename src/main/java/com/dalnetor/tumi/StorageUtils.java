/*
 * Holds one static check of the external storage state; the private constructor prevents
 * instances.
 */
package com.dalnetor.tumi;

import android.os.Environment;

final class StorageUtils {
	private StorageUtils() {
	}

	/**
	 * The audio cache lives on external storage, which can be written only while it is mounted.
	 */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
