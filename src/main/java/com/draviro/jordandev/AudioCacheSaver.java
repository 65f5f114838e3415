/*
 * Writes one registered cache per request on the IntentService worker thread, started as a
 * foreground service because it passes true. Nothing is written when the service was stopped first
 * or no map is registered under the name. Every path still ends in a broadcast, so the requester
 * always gets an answer.
 */
package com.draviro.jordandev;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file and broadcasts
 * SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends CacheTaskService {

	private static final String BROADCAST = "com.example.player.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "SAVED";
		if (cancelled)
			result = "CANCELLED";
		else if (cache == null)
			result = "ERROR";
		else {
			try {
				cache.save(this, filename);
			} catch (IOException ex) {
				result = "ERROR";
			}
		}
		broadcast(reply(intent, BROADCAST + result));
	}

}
