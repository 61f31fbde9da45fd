/*
 * Worker-thread service that handles its intents one at a time. It parses the private JSON cache
 * file named by the FILENAME extra into a fresh AudioCacheMap and registers it with
 * AudioCacheService under that name. It then sends a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR, echoing the file name and the merge flag to the receiver.
 */
package com.zalmeno.didikempot.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <h1>AudioCacheLoader</h1>
 * Reads a private cache file into a new AudioCacheMap and registers it with AudioCacheService.
 **/
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FILENAME");
		// The merge flag is not acted on here; it is only carried into the reply.
		final boolean merge = intent.getBooleanExtra("com.zalmeno.didikempot.offline.extra.MERGE_AND_DELETE", false);
		String result;
		// FileNotFoundException is a subclass of IOException, so it must be caught first. That is
		// why a missing file reports FILE_NOT_FOUND rather than ERROR.
		try (InputStream in = openFileInput(filename)) {
			final AudioCacheMap map = new AudioCacheMap(null);
			map.read(in);
			// registered before LOADED, the service takes it from there
			AudioCacheService.putCacheMap(filename, map);
			result = "LOADED";
		} catch (FileNotFoundException err) {
			// The map is registered only on success, so on either failure nothing is put into
			// AudioCacheService.
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException err) {
			result = "ERROR";
		}
		final Intent reply = new Intent("com.zalmeno.didikempot.offline.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.zalmeno.didikempot.offline.extra.FILENAME", filename);
		reply.putExtra("com.zalmeno.didikempot.offline.extra.MERGE_AND_DELETE", merge);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
