/*
 * Groups StatusCallback, which AudioCacheMap calls after each item change, outside its lock, with
 * the item's key and current status.
 */
package com.zalmeno.didikempot.offline;

/**
 * <h1>AudioCacheStatusListener</h1>
 * Marks a listener of the audio cache.
 **/
public interface AudioCacheStatusListener {
	/**
	 * Told of every change of a cache item, with the item's status.
	 */
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
