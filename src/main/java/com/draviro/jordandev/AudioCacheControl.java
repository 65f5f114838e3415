/*
 * Declares the calls a bound client makes on the audio cache: setting an item's status, queueing a
 * download and reading an item, its file and its state by uri.
 */
package com.draviro.jordandev;

/**
 * What a client bound to the {@code AudioCacheService} can ask of the cache.
 */
public interface AudioCacheControl {

	void setItemStatus(String uri, CacheItem.CacheStatus status);

	boolean enqueueDownload(String uri);

	String getCacheDirectory();

	CacheItem getCacheItem(String uri);

	boolean hasItem(String uri);

	boolean isItemCached(String uri);

	String getItemFilePath(String uri);

	String getItemFileName(String uri);

}
