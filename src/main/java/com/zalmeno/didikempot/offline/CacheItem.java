/*
 * Holds one cached remote track: the URI used as its key, the local file, whether it was kept, its
 * download or playback state and a resume position.
 */
package com.zalmeno.didikempot.offline;

/**
 * <h1>CacheItem</h1>
 * One record of the audio cache: the download state of a remote track and its file.
 **/
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	// cache key, the URI the file was downloaded from
	public String key = "";
	// full path of the cached file
	public String fileName = "";
	// the file has been downloaded and kept
	public boolean saved;
	public CacheState status = CacheState.NONE;
	// playback (resume) position
	public int progress;

	public CacheItem() {
	}

	public CacheItem(final String key) {
		this.key = key;
	}

	/**
	 * Copies field by field, so the returned item can be changed without touching this one; the
	 * strings and the enum it shares are immutable.
	 */
	CacheItem copy() {
		final CacheItem item = new CacheItem(key);
		item.fileName = fileName;
		item.saved = saved;
		item.status = status;
		item.progress = progress;
		return item;
	}

	public static CacheItem empty() {
		return new CacheItem();
	}
}
