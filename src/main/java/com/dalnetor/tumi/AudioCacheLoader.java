/*
 * Loads one saved cache map on an IntentService worker thread and reports the outcome as a local
 * broadcast. The request's FILENAME names a file in app-private storage, which AudioCacheMap.read
 * parses before the map goes to AudioCacheService.registerCache. The broadcast action ends in
 * LOADED, FILE_NOT_FOUND or ERROR, and always carries FILENAME and the MERGE_AND_DELETE flag,
 * which is false when the request lacked it.
 */
package com.dalnetor.tumi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file in the background and registers its map under the file's name with
 * AudioCacheService. FILENAME and MERGE_AND_DELETE are echoed in the result broadcast.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}

		String fileName = intent.getStringExtra("com.dalnetor.tumi.extra.FILENAME");
		String result;
		// FileNotFoundException is a subclass of IOException, so its catch must come first to get
		// its own result.
		try {
			AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
			result = "LOADED";
		}
		catch(FileNotFoundException exception) {
			result = "FILE_NOT_FOUND";
		}
		catch(IOException exception) {
			exception.printStackTrace();
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.dalnetor.tumi.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalnetor.tumi.extra.FILENAME", fileName);
		broadcast.putExtra("com.dalnetor.tumi.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.dalnetor.tumi.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
