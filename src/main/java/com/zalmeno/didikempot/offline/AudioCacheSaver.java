/*
 * Foreground worker service that saves the AudioCacheMap registered in AudioCacheService under the
 * FILENAME extra to the private file of that name. It then sends a local broadcast ending in SAVED
 * or ERROR. When no map is registered for the name, the file is left untouched and ERROR is
 * reported.
 */
package com.zalmeno.didikempot.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <h1>AudioCacheSaver</h1>
 * Writes the AudioCacheMap registered for a file name to that private file.
 **/
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// started with startForegroundService, so it goes to the foreground at once
	static void goForeground(final android.app.Service service, final int id) {
		// Shared with AudioCacheUpdater, which passes its own notification id. setOnlyAlertOnce
		// keeps repeated starts from alerting again. The notification uses the "audio_cache"
		// channel.
		service.startForeground(id,
			new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.build());
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on every start, before the superclass queues the intent, so the service is in the
		// foreground before any work begins.
		goForeground(this, 0x5a7e);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null)
			try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
				map.write(out);
				result = "SAVED";
			} catch (IOException | RuntimeException err) {
				result = "ERROR";
			}
		final Intent reply = new Intent("com.zalmeno.didikempot.offline.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.zalmeno.didikempot.offline.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		// Removes the notification once the queue has drained and the service ends.
		stopForeground(true);
		super.onDestroy();
	}
}
