/*
 * Handles only SET_DOWNLOADED requests, on a foreground worker thread. It prefers the registered
 * map and otherwise reads the file into a fresh bounded map, where a missing file just means
 * starting empty. The item is then marked downloaded at the given path and the whole map is
 * written back. A stop before the write skips it and is reported as CANCELLED.
 */
package com.draviro.jordandev;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in the cache file AUDIO_CACHE_FILENAME when that cache
 * is no longer current: KEY is set downloaded at PATH in the map registered
 * under that name, else in the one read from the file, and the file is
 * written. Broadcasts SAVED, ERROR or CANCELLED with the extras of the request.
 */
public class AudioCacheUpdater extends CacheTaskService {

	private static final String BROADCAST = "com.example.player.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action, or a null intent, ends without a broadcast.
		if (intent == null ||
				! "com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.player.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				// FileNotFoundException is an IOException, so it must be caught here; otherwise
				// the outer catch would turn a first write into ERROR.
				try {
					cache.load(this, filename);
				} catch (FileNotFoundException ex) {
					// the file is written new
				}
			}
			// Checked after the possibly slow load and before anything is changed, so a cancelled
			// request leaves both the map and the file untouched.
			if (cancelled)
				result = "CANCELLED";
			else {
				cache.setFilePath(key, intent.getStringExtra("com.example.player.extra.PATH"));
				cache.setDownloaded(key, true);
				cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				// Writes every item of the map, not only the one just changed.
				cache.save(this, filename);
			}
		} catch (IOException ex) {
			result = "ERROR";
		}
		broadcast(reply(intent, BROADCAST + result));
	}

}
