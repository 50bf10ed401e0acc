package com.cyrevik.sudais;

/**
 * What the AudioCacheMap keeps for one audio URL: the downloaded file's name inside the map's
 * directory, the item's status and progress, and whether the file counts as downloaded.
 */
public class CacheItem {

	public enum ItemStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String fileName = "";
	public ItemStatus status = ItemStatus.READY;
	public int progress;
	public boolean downloaded;

	public static CacheItem empty() {
		return new CacheItem();
	}

}
