/*
 * Keeps audio cache maps, one per cache list file, in a static map, with one of them as the
 * current cache. It drives four helper services (loader, saver, updater and file downloader) and
 * follows their progress through four inner receivers that onCreate registers on the local
 * broadcast manager. startDownload marks an item QUEUED, starts the downloader, counts it in
 * activeDownloads and enters the foreground; the receivers lower that count, and at zero they save
 * the cache if it changed and leave the foreground. loadingFilename, savingFilename and
 * pendingFilename hold which load and which save are in flight, so replies for other names are
 * ignored. Each status change of the current map is re-broadcast and stamps lastChangeTime, which
 * hasChanged compares with lastSaveTime.
 */
package com.zalmeno.didikempot.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <h1>AudioCacheService</h1>
 * Keeps the audio cache maps and drives downloading, loading and saving of the cache.
 **/
public class AudioCacheService extends Service implements AudioCacheStatusListener {
	/**
	 * Broadcasts every status change of the cache and forwards it to the status listener.
	 */
	private AudioCacheStatusListener.StatusCallback cacheStatusListener =
		new AudioCacheStatusListener.StatusCallback() {
			// Runs for each status change reported by a map this service owns: it stamps the
			// change time, broadcasts STATUS_CHANGE with the item key and the state, then forwards
			// the change to statusListener when one is set.
			@Override
			public final void onStatusChanged(final String key, final CacheItem.CacheState state) {
				// Stamping the time here makes hasChanged() true until the saver's next SAVED
				// reply, so saveIfChanged will write the cache after the last active download ends
				// or in onDestroy.
				lastChangeTime = System.currentTimeMillis();
				final Intent intent = new Intent();
				intent.setAction("com.zalmeno.didikempot.offline.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The state is sent as its enum constant name string, so a receiver has to turn
				// the name back into a CacheState itself.
				intent
					.putExtra("com.zalmeno.didikempot.offline.extra.STATUS", state.name());
				intent.putExtra("com.zalmeno.didikempot.offline.extra.FILE", key);
				broadcastManager.sendBroadcast(intent);
				if (statusListener != null)
					statusListener.onStatusChanged(key, state);
			}
		};
	/**
	 * Optional second receiver of status changes; while it is null only the local broadcast is
	 * sent.
	 */
	private AudioCacheStatusListener.StatusCallback statusListener;
	/**
	 * Given to every map this service creates or adopts; AudioCacheMap calls it with the outcome
	 * of a delete. Success broadcasts DELETED with the key and path, and failure broadcasts ERROR
	 * with a localized message that names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
		new AudioCacheMap.DeleteListener() {
			@Override
			public final void onDeleted(final String key, final String path, final boolean result) {
				if (result)
					broadcastDeleted(key, path);
				else
					broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		};
	/**
	 * <h1>AudioCacheUpdaterReceiver</h1>
	 * React on AudioCacheUpdater broadcasts.
	 **/
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles replies from the updater, which marks downloads in cache files other than the
		 * current one. SAVED fires the autoplay intent if one was requested and broadcasts
		 * DOWNLOADED. When the key is pending, SAVED, CANCELLED and ERROR all remove it from
		 * pendingDownloads and lower activeDownloads. Reaching zero saves the cache and leaves the
		 * foreground.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.zalmeno.didikempot.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.KEY");
				// A missing or empty key ends handling at once: no autoplay, no broadcast and no
				// counter change.
				if (key == null || key.length() <= 0)
					return;
				final String path = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.PATH");
				final boolean autoplay = intent.getBooleanExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY", false);
				if (autoplay) {
					final PendingIntent pIntent =
						intent.getParcelableExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY_INTENT");
					// A missing autoplay intent is skipped, and a cancelled one is swallowed so
					// that the bookkeeping below still runs.
					if (pIntent != null)
						try {
							pIntent.send();
						} catch (PendingIntent.CanceledException err) {
						}
				}
				// pending downloads
				if (isPending(key)) {
					// An empty set is replaced with null, so isPending's null test covers the
					// empty case, and addPendingDownload creates a new set on the next add.
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(key, path);
					// Lowered once per finished pending key and clamped at zero. Example: with a
					// count of 1 and two replies, the first reply gives 0 and stops the
					// foreground; the second gives -1, which is reset to 0, and then saveIfChanged
					// and stopForeground run again.
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						// stop notify on foreground
						saveIfChanged();
						stopForeground(true);
					}
				} // if (isPending(key))
				else
					// other downloaded files (non-pending)
					broadcastDownloaded(key, path);
			} // updater saved
			else if ("com.zalmeno.didikempot.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.KEY");
				if (key != null && key.length() > 0)
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// stop notify on foreground
							stopForeground(true);
						}
					} // if (isPending(key))
			} // updater cancelled
			else if ("com.zalmeno.didikempot.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.KEY");
				if (key != null && key.length() > 0)
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// stop notify on foreground
							stopForeground(true);
						}
					} // if (isPending(key))
			} // updater error
		}
	}
	/**
	 * Wall-clock milliseconds of the last status change or load, compared with lastSaveTime by
	 * hasChanged().
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for the tracked savingFilename, so a cancelled or
	 * failed save leaves the cache counted as changed.
	 */
	private long lastSaveTime;
	/**
	 * Name of the cache file whose map is held in cache. It is empty until selectFile runs, and
	 * downloads carry it so that replies can be told apart as current-file or other-file.
	 */
	private String currentFilename = "";
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * CANCELLED, FILE_NOT_FOUND and ERROR replies of a regular load are acted on only for this
	 * name; LOADED is matched against currentFilename.
	 */
	private String loadingFilename;
	/**
	 * A nonempty value is loaded as soon as the tracked save ends, whatever its outcome. It is
	 * cleared once that file loads or its load starts.
	 */
	private String pendingFilename = "";
	/**
	 * Save the cache to its associated file if there have been any changes since the last save.
	 *
	 * @see #saveFile(String)
	 */
	private void saveIfChanged() {
		// When changed, a save of currentFilename with the current map is requested. startSaver
		// still does nothing if the name is empty, if cache is null, or if a save of the same name
		// is in flight.
		if (hasChanged()) {
			System.currentTimeMillis();
			startSaver(currentFilename, cache);
		} // if(hasChanged())
	}

	// the cache changed after it was last saved
	private boolean hasChanged() {
		// Strictly greater, so a change stamped in the same millisecond as the save counts as
		// saved: change 1000 and save 1000 give false.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Stores "notfound_<filename>" in private preferences, and mergeFile skips any file flagged this
	 * way. A null or empty filename writes nothing.
	 */
	private static void markNotFound(final Context context, final String filename) {
		// Null or empty names are skipped. apply() updates the in-memory preferences at once and
		// writes to disk in the background, so a mergeFile call made right after already sees the
		// flag.
		if (filename != null && filename.length() > 0) {
			final SharedPreferences pref =
				context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if (pref != null) {
				final SharedPreferences.Editor ed = pref.edit();
				if (ed != null) {
					ed.putBoolean("notfound_" + filename, true);
					ed.apply();
				}
			}
		} // if (filename != null && filename.length() > 0)
	}

	/**
	 * <h1>AudioCacheLoaderReceiver</h1>
	 * React on AudioCacheLoader broadcasts.
	 **/
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * LOADED replies with MERGE_AND_DELETE go to mergeAndDelete, and LOADED is broadcast only
		 * when a map was merged. A regular LOADED reply is acted on only for currentFilename.
		 * Regular CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on only for
		 * loadingFilename.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.zalmeno.didikempot.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.zalmeno.didikempot.offline.extra.MERGE_AND_DELETE", false)) {
						// Both the change stamp and the LOADED broadcast depend on a map having
						// been merged; a false result leaves all state untouched.
						if (mergeAndDelete(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// same file
						selectFile(filename, true);
						if (filename.equals(pendingFilename))
							pendingFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Cleared last, so that a later loadFile of the same name is accepted
						// again.
						loadingFilename = "";
					} // (filename.equals(currentFilename))
				}
			} // loaded
			else if ("com.zalmeno.didikempot.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} // cancelled
			else if ("com.zalmeno.didikempot.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FILENAME");
				if (intent.getBooleanExtra("com.zalmeno.didikempot.offline.extra.MERGE_AND_DELETE", false)) {
					// call back from mergeFile()
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					// call back from loadFile()
					broadcastError();
					loadingFilename = "";
				} // (filename.equals(loadingFilename))
			} // file not found
			else if ("com.zalmeno.didikempot.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FILENAME");
				if (!intent.getBooleanExtra("com.zalmeno.didikempot.offline.extra.MERGE_AND_DELETE", false))
					// call back from loadFile
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
			} // error
		}
	} // AudioCacheLoaderReceiver
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight, empty when there is none. Starting a save under another name
	 * replaces it, and replies for the earlier name then no longer match and are ignored.
	 */
	private String savingFilename;

	/**
	 * Initialize a saver to write the most recent cache to disk. Executes in background.
	 *
	 * @param filename   cache list filename.
	 * @param map        cache list.
	 */
	private void startSaver(final String filename, final AudioCacheMap map) {
		// Nothing starts for an empty name, a null map, or a name that is already being saved.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
			final Intent svc = new Intent(this, AudioCacheSaver.class);
			// The map is registered in cacheMaps under the filename before the saver starts; only
			// the filename travels in the intent.
			putCacheMap(filename, map);
			svc.putExtra("com.zalmeno.didikempot.offline.extra.FILENAME", filename);
			savingFilename = filename;
			// On Android O and later this starts a foreground service, which must then call
			// startForeground itself; on older versions ContextCompat uses startService.
			ContextCompat.startForegroundService(this, svc);
		}
	}

	/**
	 * Saves the current map under the given name whether or not anything changed.
	 */
	private void saveFile(final String filename) {
		startSaver(filename, cache);
	} // saveFile(String filename)

	/**
	 * <h1>AudioCacheSaverReceiver</h1>
	 * React on AudioCacheSaver broadcasts.
	 **/
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Acts only on replies whose filename equals savingFilename. SAVED stamps lastSaveTime and
		 * re-broadcasts as the cache's SAVED, while CANCELLED and ERROR broadcast their own
		 * events. In all three cases savingFilename is cleared and a pending file is then loaded.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.zalmeno.didikempot.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// The time the reply arrives is used, so any change stamped before this moment
					// counts as saved.
					lastSaveTime = System.currentTimeMillis();
					final Intent intent2 = new Intent();
					intent2.setAction("com.zalmeno.didikempot.offline.AudioCache.broadcast.SAVED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.zalmeno.didikempot.offline.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent2);
					savingFilename = "";
					// load pending file
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// loadFile already clears pendingFilename when it matches; clearing it
						// here also covers the case where loadFile returns early because that name
						// is already loading.
						loadFile(pendingFilename);
						pendingFilename = "";
					} // if (pendingFilename != null && pendingFilename.length() > 0)
				}
			} // saved
			else if ("com.zalmeno.didikempot.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FILENAME");
				// cancel received same as saved
				if (filename != null && filename.equals(savingFilename)) {
					// A cancelled save leaves lastSaveTime as it was, so the cache still counts as
					// changed.
					broadcastCancelled(filename);
					savingFilename = "";
					// load pending file
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} // cancelled
			else if ("com.zalmeno.didikempot.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FILENAME");
				// error received same as saved
				if (filename != null && filename.equals(savingFilename)) {
					// The generic error broadcast carries no file name and no message.
					broadcastError();
					savingFilename = "";
					// load pending file
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} // error
		}
	}

	/**
	 * Local broadcast manager used for all broadcasts of this service.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Obtained once in onCreate; the PROGRESS branch posts through it under the same id that
	 * startForeground uses.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built once by buildNotification and reused, so any text or progress set on it stays until it
	 * is set again.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Number of downloads started and not yet reported finished; while it is above zero the
	 * service stays in the foreground.
	 */
	private int activeDownloads;
	/**
	 * Keys of downloads in flight; null stands for an empty set.
	 */
	private Set<String> pendingDownloads;
	/**
	 * The AudioCacheMap that serves as the cache for the current file.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);
	/**
	 * Get the AudioCacheMap for a file.
	 *
	 * @param filename the cache filename key for the requested map.
	 * @return the map.
	 */
	public static AudioCacheMap getCacheMap(final String filename) {
		// Returns null for an empty name or before any map has been registered.
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		return null;
	}

	/**
	 * Put (add or replace) an AudioCacheMap for a file.
	 *
	 * @param filename the cache filename key for the map, duplicates replace.
	 * @param map      cache to associate, null removes the entry.
	 */
	public static void putCacheMap(final String filename, final AudioCacheMap map) {
		// The map is static, so registered caches outlive this service instance for as long as the
		// class stays loaded.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				// ConcurrentHashMap accepts no null values, so a null map removes the entry
				// instead of storing it.
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Shared by all instances and keyed by cache file name; it stays null until the first put.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Order matters: ConnectivityChecker is set up before startDownload or deleteCache can query
	 * it, and broadcastManager is set before any receiver registers. The "audio_cache" channel is
	 * created for buildNotification. Each receiver is registered only if it is still null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ConnectivityChecker.init(this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// create channel if Oreo only
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel =
				new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A missing cache or the shared EMPTY map is replaced with a fresh map. The status
		// callback is attached in every case, so all status changes are re-broadcast.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(deleteListener);
		cache.statusCallback = cacheStatusListener;
		// start a receiver to react on messages from a FileDownloader intent(s)  started.
		if (downloaderReceiver == null) {
			// Matches the five downloader replies that FileDownloaderReceiver handles; the senders
			// add CATEGORY_DEFAULT to match this filter.
			final IntentFilter intentFilter =
				new IntentFilter("com.zalmeno.didikempot.offline.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.zalmeno.didikempot.offline.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.zalmeno.didikempot.offline.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.zalmeno.didikempot.offline.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.zalmeno.didikempot.offline.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		} // if (downloaderReceiver == null)
		if (saverReceiver == null) {
			final IntentFilter intentFilter =
				new IntentFilter("com.zalmeno.didikempot.offline.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.zalmeno.didikempot.offline.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.zalmeno.didikempot.offline.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Resetting the tracking name together with registration means no earlier save is
				// treated as in flight.
				savingFilename = "";
			}
		} // if (saverReceiver == null)
		if (loaderReceiver == null) {
			final IntentFilter intentFilter =
				new IntentFilter("com.zalmeno.didikempot.offline.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.zalmeno.didikempot.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.zalmeno.didikempot.offline.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.zalmeno.didikempot.offline.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Same for loads: no earlier name is treated as loading.
				loadingFilename = "";
			}
		} // if (loaderReceiver == null)
		if (updaterReceiver == null) {
			// start a receiver to react to AudioCacheUpdater callbacks
			final IntentFilter intentFilter = new IntentFilter("com.zalmeno.didikempot.offline.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.zalmeno.didikempot.offline.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.zalmeno.didikempot.offline.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		} // if(updaterReceiver == null)
	}

	/**
	 * Merges the current cache into the loaded cache of another file, makes that the current
	 * cache and deletes the other file.
	 *
	 * @param filename  name of the loaded cache file.
	 * @return bool whether a loaded cache was found and merged.
	 */
	private boolean mergeAndDelete(final String filename) {
		// Refuses the current file, because the named file is deleted below.
		if (filename == null || filename.length() <= 0 || filename.equals(currentFilename))
			return false;
		// merge the cache
		final AudioCacheMap map = getCacheMap(filename);
		// The loaded map takes over this service's listeners and absorbs the current cache
		// entries, unless it already is the current cache or there is none.
		if (map != null) {
			map.deleteListener = this.deleteListener;
			map.statusCallback = this.cacheStatusListener;
			if ( map != this.cache && this.cache != null)
				map.merge(this.cache);
			this.cache = map;
			// The merged map is registered under currentFilename, not under its own filename.
			putCacheMap(currentFilename, this.cache);
			// delete the merged cache file
			final File file = getFileStreamPath(filename);
			final String path = file.getAbsolutePath();
			// The delete runs in the background and its result is ignored.
			if (file.exists())
				new FileDeleteTask(result -> {
				}
				).execute(path);
			// The name is flagged without waiting for the delete, so later mergeFile calls skip
			// it, and its entry in cacheMaps is removed.
			markNotFound(this, filename);
			putCacheMap(filename, null);
			return true;
		}
		// False when no map is registered under filename; nothing is broadcast then.
		return false;
	}

	// create a persistent foreground notification
	private NotificationCompat.Builder buildNotification() {
		// build a persistent foreground service notification
		if (notificationBuilder == null) {
			// Uses the channel created in onCreate. The notification is ongoing, alerts once and
			// shows no time; later text and progress changes are set on this same builder.
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// selects a cache for a file from the current map of caches and loads a missing one,
	// or optionally merges the current cache into the file's cache.
	private void selectFile(final String filename, final boolean merge) {
		// With no registered map, a fresh empty map becomes current and is registered before the
		// load starts, so replies find it under that name. A registered map adopts this service's
		// listeners, and with merge true it first absorbs the current map's entries.
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cache = new AudioCacheMap(deleteListener);
			// receive status event notifications from the audio cache
			cache.statusCallback = cacheStatusListener;
			putCacheMap(filename, cache);
			loadFile(filename);
		} else {
			map.deleteListener = deleteListener;
			// receive status event notifications from the audio cache
			map.statusCallback = cacheStatusListener;
			if (merge && cache != null && map != cache)
				map.merge(cache);
			cache = map;
		}
		// Updated in both branches, after the map is switched.
		currentFilename = filename;
	}

	@Override
	public void onTaskRemoved(final Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Expects a non-null intent that has an action. START and SET_ITEM do no work. SAVE_CACHE and
	 * LOAD_CACHE fall back to currentFilename when no name is given. DOWNLOAD and DELETE take the
	 * item key from FROM_URI. START_NOT_STICKY means the system does not restart the service after
	 * killing it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		String filename;
		final String action = intent.getAction();
		// START and SET_ITEM need no work here
		if (!action.equals("com.zalmeno.didikempot.offline.AudioCache.action.START")) {
			if (action.equals("com.zalmeno.didikempot.offline.AudioCache.action.SAVE_CACHE")) {
				filename = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FILENAME");
				if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
				final boolean onlyIfChanged =
					intent.getBooleanExtra("com.zalmeno.didikempot.offline.extra.ONLY_IF_CHANGED", false);
				// Without ONLY_IF_CHANGED the save always starts; with it, the save starts only
				// when hasChanged() is true.
				if (!onlyIfChanged || hasChanged())
					saveFile(filename);
			} else if (action.equals("com.zalmeno.didikempot.offline.AudioCache.action.LOAD_CACHE")) {
				filename = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FILENAME");
				if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
				loadFile(filename);
			} else if (!action.equals("com.zalmeno.didikempot.offline.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.zalmeno.didikempot.offline.AudioCache.action.DOWNLOAD")) {
					final String downloadKey =
						intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FROM_URI");
					final boolean overwrite =
						intent.getBooleanExtra("com.zalmeno.didikempot.offline.extra.OVERWRITE", false);
					final boolean autoplay =
						intent.getBooleanExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY", false);
					final PendingIntent pIntent =
						intent.getParcelableExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY_INTENT");
					// The result of startDownload is discarded here.
					startDownload(downloadKey, overwrite, autoplay, pIntent);
				} else if (action.equals("com.zalmeno.didikempot.offline.AudioCache.action.DELETE")) {
					deleteCache(intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FROM_URI"));
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * The filename must not be null, and an empty name does nothing. Switching first re-registers
	 * and saves the current map under its own name.
	 */
	public final void setCurrentFile(final String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				// save the cache of the current list.
				if (currentFilename != null && currentFilename.length() > 0) {
					putCacheMap(currentFilename, cache);
					saveFile(currentFilename);
				}
			}
			// get the cache of the requested list
			selectFile(filename, currentFilename == null || currentFilename.length() == 0);
		} // if (filename.length() > 0)
	}

	/**
	 * Load another cache file to merge it into the current cache, unless it was not found before.
	 *
	 * @param filename name of the cache file to merge.
	 */
	public final void mergeFile(final String filename) {
		// Reads the flag written by markNotFound and skips the current file. MERGE_AND_DELETE
		// sends the loader's replies to mergeAndDelete or markNotFound rather than to the regular
		// load handling.
		if (filename.length() > 0) {
			boolean notFound = false;
			final SharedPreferences pref =
				getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (pref != null)
				notFound = pref.getBoolean("notfound_" + filename, false);
			if (!notFound && !filename.equals(currentFilename)) {
				final Intent svc = new Intent(this, AudioCacheLoader.class);
				svc.putExtra("com.zalmeno.didikempot.offline.extra.FILENAME", filename);
				svc.putExtra("com.zalmeno.didikempot.offline.extra.MERGE_AND_DELETE", true);
				startService(svc);
			}
		}
	}

	/**
	 * Whether a download of the item has been started and not finished yet.
	 *
	 * @param key cache item key (eg. the URI to download the object).
	 * @return true if the download is pending.
	 */
	final boolean isPending(final String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new LocalBinder built with this service.
		return new LocalBinder<>(this);
	}

	/**
	 * Start downloading an item without overwriting and without autoplay.
	 *
	 * @param key cache item key (eg. the URI to download the object).
	 */
	public final boolean downloadFile(final String key) {
		return startDownload(key, false, false, null);
	}

	/**
	 * The receivers are unregistered first, so replies that come later, including the SAVED reply
	 * to the save started below, are not received. saveIfChanged must run before cache is set to
	 * null, because it passes cache to the saver.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// Detaching the listeners stops the map from calling back into this service. With cache
		// null, the public getters return their defaults.
		if (cache != null) {
			cache.statusCallback = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Only items in QUEUED or DOWNLOADING state are cancelled, by sending CANCEL to the downloader
	 * with the key, a timestamp and the current file name. Any CANCELLED reply is handled by
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String key) {
		if (cache != null)
			if (key != null && key.length() > 0) {
				final CacheItem.CacheState status = cache.getStatus(key);
				if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
					final Intent svc =
						new Intent(
							"com.zalmeno.didikempot.offline.FileDownloader.action.CANCEL",
							null,
							getApplicationContext(),
							FileDownloader.class);
					svc.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI", key);
					svc.putExtra("com.zalmeno.didikempot.offline.extra.TIMESTAMP", System.currentTimeMillis());
					svc.putExtra("com.zalmeno.didikempot.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(svc);
				}
			}
	}

	/**
	 * Returns false when there is no cache, the key is empty, the device is offline or the key is
	 * not cached. An existing file is deleted in the background, and the status is updated in the
	 * callback while true is returned at once. A missing file is reset to unsaved and READY right
	 * away, with no broadcast. An empty path returns true with no change.
	 */
	public final boolean deleteCache(final String key) {
		if (cache != null)
			if (key != null && key.length() > 0
				&& ConnectivityChecker.isConnected()
				&& cache.contains(key)) {
				final String path = cache.getPath(key);
				if (path != null && path.length() > 0) {
					final File file = new File(path);
					if (file.exists()) {
						new FileDeleteTask(result -> {
							if (result) {
								cache.setSaved(key, false);
								cache.setStatus(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, path);
							} else
								broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
						}
						).execute(path);
						return true;
					}
					cache.setSaved(key, false);
					cache.setStatus(key, CacheItem.CacheState.READY);
				}
				return true;
			} // in cache
		return false;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * If there is no cache, CacheItem.empty() is returned rather than null.
	 */
	public final CacheItem getCacheItem(final String key) {
		if (cache != null)
			return cache.getItem(key);
		return CacheItem.empty();
	}

	public final boolean isDownloaded(final String key) {
		return cache != null && cache.isDownloaded(key);
	}

	public final boolean isInCache(final String key) {
		return cache != null && cache.contains(key);
	}

	public final String getCachePath(final String key) {
		return cache != null ? cache.getPath(key) : "";
	}

	/**
	 * The set is created on first use; a key added twice is stored once.
	 */
	private void addPendingDownload(final String key) {
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		pendingDownloads.add(key);
	}

	/**
	 * A generic error: FILE is empty and there is no ERROR_MESSAGE extra.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.zalmeno.didikempot.offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalmeno.didikempot.offline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void loadFile(final String filename) {
		// A load already running for the same name is not started twice.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
			return;
		final Intent svc = new Intent(this, AudioCacheLoader.class);
		svc.putExtra("com.zalmeno.didikempot.offline.extra.FILENAME", filename);
		// Replies to the regular CANCELLED, FILE_NOT_FOUND and ERROR branches are matched against
		// this name.
		this.loadingFilename = filename;
		startService(svc);
		// the pending file is being loaded now
		if (filename.equals(pendingFilename))
			pendingFilename = "";
	}

	public final void setItemProgress(final String key, final int progress) {
		if (this.cache != null)
			this.cache.setProgress(key, progress);
	}

	public final void setItemStatus(final String key, final CacheItem.CacheState status) {
		if (cache != null)
			cache.setStatus(key, status);
	}

	public final void setItemSaved(final String key, final boolean saved) {
		if (cache != null)
			cache.setSaved(key, saved);
	}

	/**
	 * Returns true when the item is already pending, already cached with its file present
	 * (ALREADY_IN_CACHE is broadcast), or its download started. Returns false when there is no
	 * cache, the key is empty, or the device is offline, and in that case no status changes.
	 */
	public final boolean startDownload(
		final String key,
		final boolean overwrite,
		final boolean autoplay,
		final PendingIntent autoplayIntent) {
		// already started download on this item
		if (isPending(key))
			return true;
		// Built before the checks, which resets the shared builder's text to empty.
		final Notification info = buildNotification().setContentText("").build();
		if (cache != null && key != null && key.length() > 0) {
			// With overwrite true the existing-file check is skipped and the download starts
			// again.
			if (!overwrite && cache.contains(key)) {
				final String path = cache.getPath(key);
				final File file = new File(path);
				if (file.exists()) {
					// already in the cache, signal as READY
					cache.setStatus(key, CacheItem.CacheState.READY);
					final Intent intent = new Intent();
					intent.setAction("com.zalmeno.didikempot.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI", key);
					intent.putExtra("com.zalmeno.didikempot.offline.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (ConnectivityChecker.isConnected()) {
				// not found, signal the current file's cache item as QUEUED
				cache.setStatus(key, CacheItem.CacheState.QUEUED);
				final String cacheDir = cache.getCacheDir();
				// The result of mkdirs is not checked; a directory that already exists is fine.
				new File(cacheDir).mkdirs();
				final String path = cache.createPath(key);
				// The item's path is set to the download target before the downloader starts, so
				// getPath and the replies refer to the same file.
				cache.setPath(key, path);
				final Intent svc = new Intent(this, FileDownloader.class);
				svc.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI", key);
				svc.putExtra("com.zalmeno.didikempot.offline.extra.TO_PATH", cache.getPath(key));
				svc.putExtra("com.zalmeno.didikempot.offline.extra.ACCEPT_HEADER", "audio/*");
				svc.putExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY", autoplay);
				svc.putExtra("com.zalmeno.didikempot.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				svc.putExtra("com.zalmeno.didikempot.offline.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					svc.putExtra(
						"com.zalmeno.didikempot.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
				svc.putExtra("com.zalmeno.didikempot.offline.extra.OVERWRITE", false);
				// block html mime types
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				svc.putStringArrayListExtra(
					"com.zalmeno.didikempot.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Only a download that starts raises activeDownloads and enters the foreground; the
				// receivers lower the count again.
				++activeDownloads;
				// notify on foreground
				startForeground(R.id.audio_download_notification, info);
				startService(svc);
				// Added after the downloader is started; a repeat call for the same key then
				// returns early at the isPending check.
				addPendingDownload(key);
				return true;
			}
		}
		return false;
	}

	// broadcast senders
	final void broadcastDownloaded(final String key, final String path) {
		// Sent both for downloads to the current file and for downloads the updater wrote into
		// other files.
		final Intent intent = new Intent();
		intent.setAction("com.zalmeno.didikempot.offline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI", key);
		intent.putExtra("com.zalmeno.didikempot.offline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String key, final String path) {
		// Reports a successful delete with the item key and the removed file path.
		final Intent intent = new Intent();
		intent.setAction("com.zalmeno.didikempot.offline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI", key);
		intent.putExtra("com.zalmeno.didikempot.offline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorFor(final String key, final String error) {
		// Carries a message and the item key, unlike broadcastError.
		final Intent intent = new Intent();
		intent.setAction("com.zalmeno.didikempot.offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalmeno.didikempot.offline.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.zalmeno.didikempot.offline.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.zalmeno.didikempot.offline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalmeno.didikempot.offline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.zalmeno.didikempot.offline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalmeno.didikempot.offline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	// marks a downloaded item in a cache file other than the current one
	private void startUpdater(final String filename, final String key, final String path, final Intent extras) {
		// All three values must be nonempty. All extras of the downloader intent, such as the
		// autoplay ones, are copied, and then filename, key and path are set over them. The
		// updater's replies come back to AudioCacheUpdaterReceiver.
		if (filename == null || filename.isEmpty()
			|| key == null || key.isEmpty()
			|| path == null || path.isEmpty())
			return;
		final Intent svc =
			new Intent(
				"com.zalmeno.didikempot.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
				null,
				getApplicationContext(),
				AudioCacheUpdater.class);
		if (extras != null)
			svc.putExtras(extras.getExtras());
		svc.putExtra("com.zalmeno.didikempot.offline.extra.AUDIO_CACHE_FILENAME", filename);
		svc.putExtra("com.zalmeno.didikempot.offline.extra.KEY", key);
		svc.putExtra("com.zalmeno.didikempot.offline.extra.PATH", path);
		ContextCompat.startForegroundService(this, svc);
	}

	/**
	 * onCurrentFile compares the reply's cache file name with currentFilename at the time the
	 * reply arrives, so a download started before a file switch is treated as belonging to another
	 * file. Except for DOWNLOADED, the handlers act only on replies that are for the current file
	 * or whose key cache.isDownloaded reports.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String filename =
				intent.getStringExtra("com.zalmeno.didikempot.offline.extra.AUDIO_CACHE_FILENAME");
			final boolean onCurrentFile = filename != null && filename.equals(currentFilename);
			if ("com.zalmeno.didikempot.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FROM_URI");
				// cache can be used without a null check because it stays set from onCreate until
				// onDestroy, and onDestroy unregisters this receiver first.
				if (key == null || key.length() <= 0 || (!onCurrentFile && !cache.isDownloaded(key)))
					return;
				final String path = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.TO_PATH");
				// signal cache item as DOWNLOADING
				cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
				// The key is added again so that the key's finishing reply is counted even if no
				// startDownload call added it.
				addPendingDownload(key);
				final Intent intent2 = new Intent();
				intent2.setAction("com.zalmeno.didikempot.offline.AudioCache.broadcast.DOWNLOADING");
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra("com.zalmeno.didikempot.offline.extra.FROM_URI", key);
				intent2.putExtra("com.zalmeno.didikempot.offline.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(intent2);
			} // downloading
			else if ("com.zalmeno.didikempot.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;
				// The current cache is updated when the reply is for the current file or
				// cache.isDownloaded reports the key.
				if (onCurrentFile || (cache.isDownloaded(key))) {
					final String path = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.TO_PATH");
					cache.setSaved(key, true);
					cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
					final boolean autoplay =
						intent.getBooleanExtra("com.zalmeno.didikempot.offline.extra.AUTOPLAY", false);
					if (autoplay) {
						final PendingIntent pIntent =
							intent.getParcelableExtra(
								"com.zalmeno.didikempot.offline.extra.AUTOPLAY_INTENT");
						if (pIntent != null)
							try {
								pIntent.send();
							} catch (PendingIntent.CanceledException err) {
							}
					}
					// Checked before the key is removed below. Current-file replies always lower
					// the counter.
					final boolean isPending = onCurrentFile || isPending(key);
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(key, path);
					if (isPending) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// stop notify on foreground
							stopForeground(true);
						}
					}
				} // if (onCurrentFile || cache.isDownloaded(key))
				// update the cache file the download belongs to
				if (onCurrentFile)
					return;
				final String path = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.TO_PATH");
				startUpdater(
					filename,
					key,
					path,
					intent);
			} // downloaded
			else if ("com.zalmeno.didikempot.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FROM_URI");
				if (key == null || key.length() <= 0 || (!onCurrentFile && !cache.isDownloaded(key)))
					return;
				final long partial =
					intent.getLongExtra("com.zalmeno.didikempot.offline.extra.PROGRESS_BYTES", 0);
				final long total = intent.getLongExtra("com.zalmeno.didikempot.offline.extra.TOTAL_BYTES", 0);
				final String path = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.TO_PATH");
				final String name;
				// The name shown is the part after the last slash or backslash: "/data/a/song.mp3"
				// gives "song.mp3", and a path with neither is shown whole.
				if (path != null) {
					String s = path;
					int pos = s.lastIndexOf('/');
					if (pos < 0)
						pos = s.lastIndexOf('\\');
					if (pos >= 0)
						s = s.substring(pos + 1);
					name = s;
				} else
					name = "";
				final Notification info =
					buildNotification()
						.setContentText(name)
						.setProgress((int)total, (int)partial, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, info);
			} // progress
			else if ("com.zalmeno.didikempot.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FROM_URI");
				if (key == null || key.length() <= 0 || (!onCurrentFile && !cache.isDownloaded(key)))
					return;
				// The status is set for any accepted key; the counter is lowered only for
				// current-file or pending keys.
				cache.setStatus(key, CacheItem.CacheState.CANCELLED);
				if (onCurrentFile || isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						// stop notify on foreground
						stopForeground(true);
					}
				} // if (onCurrentFile || isPending(key))
			} // cancelled
			else if ("com.zalmeno.didikempot.offline.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.zalmeno.didikempot.offline.extra.FROM_URI");
				if (key == null || key.length() <= 0 || (!onCurrentFile && !cache.isDownloaded(key)))
					return;
				cache.setStatus(key, CacheItem.CacheState.ERROR);
				final String message =
					intent.getStringExtra("com.zalmeno.didikempot.offline.extra.ERROR_MESSAGE");
				// A nonempty downloader message is forwarded with the key; otherwise the generic
				// error without a file is sent.
				if (message != null && message.length() > 0) {
					final Intent intent2 = new Intent();
					intent2.setAction("com.zalmeno.didikempot.offline.AudioCache.broadcast.ERROR");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.zalmeno.didikempot.offline.extra.ERROR_MESSAGE", message);
					intent2.putExtra("com.zalmeno.didikempot.offline.extra.FILE", key);
					broadcastManager.sendBroadcast(intent2);
				} else
					broadcastError();
				if (onCurrentFile || isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						// stop notify on foreground
						stopForeground(true);
					}
				} // if (onCurrentFile || isPending(key))
			} // error
		}
	}
}
