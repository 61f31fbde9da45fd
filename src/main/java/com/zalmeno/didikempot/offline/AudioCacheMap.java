/*
 * In-memory index of cached audio tracks, keyed by track URI and persisted as JSON through read
 * and write. All access to the items map holds the object's lock. The status callback and delete
 * listener are always invoked after the lock is released, so their code never runs under it.
 * Setters go through update, which creates missing items and notifies only on real change. merge
 * folds another map in and queues deletion of files that replaced items no longer point to.
 * createPath and getPath derive file locations under the app cache's "audio" directory.
 */
package com.zalmeno.didikempot.offline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * <h1>AudioCacheMap</h1>
 * Thread-safe map of cache key (the track's URI) to its CacheItem. Stored as JSON.
 **/
public class AudioCacheMap {
	/**
	 * Told when the map has deleted an item's file itself.
	 */
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public AudioCacheStatusListener.StatusCallback statusCallback;
	public DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	// tell the callback of a change, outside the lock
	private void changed(final String key, final CacheItem.CacheState state) {
		// The field is read once into a local, so a concurrent reset to null between the check and
		// the call cannot cause a NullPointerException.
		final AudioCacheStatusListener.StatusCallback callback = statusCallback;
		if (callback != null)
			callback.onStatusChanged(key, state);
	}

	// the item for key, created if missing; call with the lock held
	private CacheItem item(final String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Fold the items of another map into this one; the other map's items win. A replaced item's
	 * file at another path is deleted.
	 */
	public void merge(final AudioCacheMap other) {
		// The other map's items are copied under its lock, and that lock is released before this
		// map's lock is taken. Because both are never held at once, two maps merging into each
		// other cannot deadlock.
		final List<CacheItem> added = new ArrayList<>();
		final List<String> orphans = new ArrayList<>();
		final List<String> orphanKeys = new ArrayList<>();
		synchronized (other) {
			for (CacheItem item : other.items.values())
				added.add(item.copy());
		}
		synchronized (this) {
			for (CacheItem item : added) {
				final CacheItem old = items.put(item.key, item);
				// A replaced file is queued for deletion only when the old path is non-empty,
				// differs from the new one and still exists. For example, old "/c/a.mp3" replaced
				// by "/c/b.mp3" deletes a.mp3, while an identical path keeps the file.
				if (old != null && old.fileName != null && old.fileName.length() > 0
					&& !old.fileName.equals(item.fileName) && new File(old.fileName).exists()) {
					orphanKeys.add(item.key);
					orphans.add(old.fileName);
				}
			}
		}
		// Deletions start after the lock is released. The listener is read when each
		// FileDeleteTask reports, so it is whichever listener is set at that moment.
		for (int i = 0; i < orphans.size(); ++i) {
			final String key = orphanKeys.get(i);
			final String path = orphans.get(i);
			new FileDeleteTask(result -> {
				final DeleteListener listener = deleteListener;
				if (listener != null)
					listener.onDeleted(key, path, result);
			}).execute(path);
		}
		// Every merged item is reported, even one that matched the old entry exactly.
		for (CacheItem item : added)
			changed(item.key, item.status);
	}

	public synchronized boolean contains(final String key) {
		return key != null && items.containsKey(key);
	}

	// downloaded: the file was kept, or the download has just finished
	public synchronized boolean isDownloaded(final String key) {
		final CacheItem item = key != null ? items.get(key) : null;
		// Counts as downloaded when either the saved flag or the DOWNLOADED status is set.
		return item != null && (item.saved || item.status == CacheItem.CacheState.DOWNLOADED);
	}

	// a copy of the item, or an empty item for an unknown key
	public synchronized CacheItem getItem(final String key) {
		final CacheItem item = key != null ? items.get(key) : null;
		// A copy is returned so callers cannot change an item outside the lock.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(final String key) {
		final CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.status : CacheItem.CacheState.NONE;
	}

	public void setStatus(final String key, final CacheItem.CacheState status) {
		update(key, item -> {
			if (item.status == status)
				return false;
			item.status = status;
			return true;
		});
	}

	public void setSaved(final String key, final boolean saved) {
		update(key, item -> {
			if (item.saved == saved)
				return false;
			item.saved = saved;
			return true;
		});
	}

	public void setProgress(final String key, final int progress) {
		update(key, item -> {
			if (item.progress == progress)
				return false;
			item.progress = progress;
			return true;
		});
	}

	public void setPath(final String key, final String path) {
		update(key, item -> {
			// A null path never counts as unchanged, so setPath(key, null) always notifies.
			if (path != null && path.equals(item.fileName))
				return false;
			item.fileName = path;
			return true;
		});
	}

	/**
	 * Applies a change to the item of the key, creating it if missing. The status callback hears of
	 * it unless the item already existed and the change altered nothing.
	 */
	private void update(final String key, final Predicate<CacheItem> change) {
		final CacheItem.CacheState status;
		synchronized (this) {
			// Presence is checked before item() runs, because item() inserts the entry. A new item
			// is reported even when the change reports no difference. For example, setSaved(k,
			// false) on an unknown key creates the item and still notifies.
			final boolean created = !items.containsKey(key);
			final CacheItem item = item(key);
			if (!change.test(item) && !created)
				return;
			// The status is captured under the lock, and the callback receives it after the lock
			// is released.
			status = item.status;
		}
		changed(key, status);
	}

	/**
	 * Full path of an item's file. A name that is no key is resolved as a cached file: an absolute
	 * path as it is, a plain name inside the cache dir. Never null.
	 */
	public synchronized String getPath(final String key) {
		if (key == null || key.length() == 0)
			return "";
		final CacheItem item = items.get(key);
		if (item != null)
			return item.fileName != null ? item.fileName : "";
		if (key.startsWith("/"))
			return key;
		if (key.contains(":"))
			return "";
		return new File(getCacheDir(), key).getPath();
	}

	// a file path inside the cache dir for the key, e.g. "<cache>/audio/1a2b3c_song.mp3"
	public String createPath(final String key) {
		String name = key;
		final int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	public String getCacheDir() {
		// Returns "" until ConnectivityChecker.init, called from AndromoActivity.onCreate, has set
		// the context.
		if (ConnectivityChecker.context == null)
			return "";
		return new File(ConnectivityChecker.context.getCacheDir(), "audio").getPath();
	}

	/**
	 * Read items from JSON, e.g. {"items":[{"key":..,"fileName":..,"saved":..,"status":..,"progress":..}]}.
	 */
	public void read(final InputStream in) throws IOException {
		// The whole stream is buffered until read returns 0 or -1. The stream is not closed here;
		// its caller owns it.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		try {
			final JSONArray array =
				new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
			// Parsing happens before the lock is taken. Entries are added to or replace existing
			// keys; items absent from the JSON are kept.
			synchronized (this) {
				for (int i = 0; i < array.length(); ++i) {
					final JSONObject o = array.getJSONObject(i);
					final CacheItem item = new CacheItem(o.getString("key"));
					item.fileName = o.optString("fileName", "");
					item.saved = o.optBoolean("saved", false);
					// An unknown status name throws IllegalArgumentException, which is rethrown as
					// IOException like JSON errors. Items put before the bad entry stay in the
					// map.
					item.status = CacheItem.CacheState.valueOf(o.optString("status", "NONE"));
					item.progress = o.optInt("progress", 0);
					items.put(item.key, item);
				}
			}
		} catch (JSONException | IllegalArgumentException err) {
			throw new IOException(err);
		}
	}

	public void write(final OutputStream out) throws IOException {
		final JSONArray array = new JSONArray();
		try {
			// The JSON is built under the lock, and the stream is written after the lock is
			// released.
			synchronized (this) {
				for (CacheItem item : items.values()) {
					final JSONObject o = new JSONObject();
					o.put("key", item.key);
					o.put("fileName", item.fileName);
					o.put("saved", item.saved);
					o.put("status", item.status.name());
					o.put("progress", item.progress);
					array.put(o);
				}
			}
			out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException err) {
			throw new IOException(err);
		}
	}
}
