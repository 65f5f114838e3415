/*
 * Runs one cache-file read per request on the IntentService worker thread, not in the foreground
 * because it passes false. The read goes into a fresh map bounded by defaultCacheSize and without
 * a delete listener. On success the map is published through AudioCacheService.registerCache
 * before the broadcast goes out, so a receiver can fetch it by name.
 */
package com.draviro.jordandev;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name
 * and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the extras of
 * the request (FILENAME, and MERGE_AND_DELETE where it has it).
 */
public class AudioCacheLoader extends CacheTaskService {

	private static final String BROADCAST = "com.example.player.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		String result = "LOADED";
		try {
			cache.load(this, filename);
		} catch (FileNotFoundException ex) {
			result = "FILE_NOT_FOUND";
		} catch (IOException ex) {
			result = "ERROR";
		}
		// A stop during the read overrides any result, so a cancelled read never registers its
		// map, even when the file was read in full.
		if (cancelled)
			result = "CANCELLED";
		else if (result.equals("LOADED"))
			AudioCacheService.registerCache(filename, cache);
		broadcast(reply(intent, BROADCAST + result));
	}

}
