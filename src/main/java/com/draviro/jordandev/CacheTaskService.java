/*
 * Base of the cache's worker services. Each request runs in onHandleIntent on the IntentService
 * thread, and onDestroy raises the volatile cancelled flag that subclasses poll. Replies are built
 * by reply and sent by broadcast through LocalBroadcastManager, so they stay inside the app.
 */
package com.draviro.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService that works for the {@code AudioCacheService}. Its results
 * are local broadcasts that carry the extras of the request, and a stop before
 * the work ends marks it cancelled.
 */
abstract class CacheTaskService extends IntentService {

	/**
	 * The id of the notification of a service started with
	 * startForegroundService, apart from the AudioCacheService's download
	 * notification so that stopping this one does not remove that one.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * True for subclasses that may be started with startForegroundService; such services must call
	 * startForeground in onCreate.
	 */
	private final boolean foreground;
	/**
	 * Written in onDestroy on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	protected volatile boolean cancelled;

	CacheTaskService(String name, boolean foreground) {
		super(name);
		this.foreground = foreground;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A service started with startForegroundService must call startForeground itself. The
		// "audio_cache" channel is made by the AudioCacheService that starts it.
		if (foreground)
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.build());
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy, so a running onHandleIntent can see it at its next check.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected abstract void onHandleIntent(Intent intent);

	/**
	 * @return A broadcast with the action and the extras of the request.
	 */
	Intent reply(Intent request, String action) {
		Intent reply = new Intent(action);
		// A receiver accepts this only if its filter lists CATEGORY_DEFAULT, as the test's filter
		// does.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies the request's extras, such as FILENAME or FROM_URI, so a receiver can tell which
		// request the reply answers.
		reply.putExtras(request);
		return (reply);
	}

	void broadcast(Intent reply) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

}
