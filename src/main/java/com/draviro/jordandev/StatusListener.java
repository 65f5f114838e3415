/*
 * Declares the callback that AudioCacheMap.setStatus makes when an item's status really changes.
 */
package com.draviro.jordandev;

/**
 * Told of each status change of an item in an {@code AudioCacheMap}.
 */
public interface StatusListener {

	void onStatusChanged(String uri, CacheItem.CacheStatus status);

}
