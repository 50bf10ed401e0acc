/*
 * Declares the URL-keyed calls a bound client makes on the cache, plus the listener that
 * AudioCacheMap.setStatus notifies.
 */
package com.cyrevik.sudais;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on AudioCacheService through its ServiceBinder.
 */
public interface CacheOperations {

	/**
	 * Called on every setStatus, even when the status does not change.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.ItemStatus state);
	}

	boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent pi);

	boolean downloadItem(String key);

	boolean deleteItem(String key);

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isCached(String key);

	String getCachedPath(String key);

	void setItemStatus(String key, CacheItem.ItemStatus state);

	void setItemProgress(String key, int progress);

	void setItemPinned(String key, boolean pin);

}
