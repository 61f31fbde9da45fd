/*
 * Foreground worker service that records a finished download in a named cache file. It changes the
 * map registered in AudioCacheService for that name when there is one, so the in-memory copy and
 * the file agree; otherwise it loads the file into a new map. It sets the path, saved flag and
 * DOWNLOADED status, writes the whole file back, and broadcasts SAVED or ERROR.
 */
package com.zalmeno.didikempot.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <h1>AudioCacheUpdater</h1>
 * Marks a download as done in a cache file other than the current one and writes that file.
 **/
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		AudioCacheSaver.goForeground(this, 0x5a7f);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.KEY");
		final String path = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.PATH");
		String result = "SAVED";
		try {
			// A registered map is changed in place, so its status callback hears each of the three
			// updates below.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				// A missing file starts an empty map. A read that fails throws, which skips the
				// write below and leaves the file as it was.
				try (InputStream in = openFileInput(filename)) {
					map.read(in);
				} catch (FileNotFoundException err) {
					// a new file
				}
			}
			// Each setter notifies separately when it changes something, so a listener may hear up
			// to three changes for one key.
			map.setPath(key, path);
			map.setSaved(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
				map.write(out);
			}
		} catch (IOException | RuntimeException err) {
			result = "ERROR";
		}
		// the reply echoes the request, AUTOPLAY and AUTOPLAY_INTENT among it
		final Intent reply = new Intent("com.zalmeno.didikempot.offline.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers get the key, path and file name back as
		// well.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
