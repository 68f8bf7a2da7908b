/*
 * Deletes the given paths in the background and passes one success flag to an optional callback on
 * the main thread.
 */
package com.dalnetor.tumi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. Success means none of the files is left.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	interface Callback {
		void onFinished(boolean success);
	}

	private final Callback callback;

	DeleteFileTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for(String path : paths) {
			File file = new File(path);
			// A missing file counts as deleted, and a failure does not stop the loop, so every
			// path is tried. Passing no paths at all gives true.
			if(file.exists() && !file.delete()) {
				success = false;
			}
		}

		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if(this.callback != null) {
			this.callback.onFinished(success);
		}
	}
}
