/*
 * Holds the mutable state of one cached uri. AudioCacheMap's setters change these fields under the
 * map's lock. A new item has an empty path, size 0, is not downloaded and has status READY.
 */
package com.draviro.jordandev;

/**
 * One audio item of an {@code AudioCacheMap}: the uri it is downloaded from,
 * the file it is cached in, its size, whether the download completed and its
 * status.
 */
public class CacheItem {

	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String uri;
	public String filePath = "";
	public int size;
	public boolean downloaded;
	public CacheStatus status = CacheStatus.READY;

	public CacheItem(String uri) {
		this.uri = uri;
	}

	/**
	 * @return A new item with an empty uri, handed back where there is none.
	 */
	public static CacheItem empty() {
		return (new CacheItem(""));
	}

}
