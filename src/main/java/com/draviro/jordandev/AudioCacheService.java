package com.draviro.jordandev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio cache service that tracks downloaded audio files in an
 * {@code AudioCacheMap}. Caches are loaded and saved asynchronously by the
 * {@code AudioCacheLoader} and the {@code AudioCacheSaver}.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
			download(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
			String key = intent.getStringExtra("com.example.player.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current cache key. If both are empty,
			// saveCache and loadCache do nothing.
			if ((key == null || key.length() == 0)
					&& currentCacheKey != null && currentCacheKey.length() > 0)
				key = currentCacheKey;
			// With ONLY_IF_CHANGED, the cache is saved only if a status change, load or merge
			// happened after the last successful save.
			if (intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false)) {
				if (hasUnsavedChanges())
					saveCache(key);
			} else
				saveCache(key);
		} else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
			String key = intent.getStringExtra("com.example.player.extra.FILENAME");
			if ((key == null || key.length() == 0)
					&& currentCacheKey != null && currentCacheKey.length() > 0)
				key = currentCacheKey;
			loadCache(key);
		} else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
			deleteCacheItem(uri);
		} else if (action.equals("com.example.player.AudioCache.action.START")) {
			// start the service
		}
		// If the process is killed, the service is not restarted until a new start command
		// arrives.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8. The id "audio_cache" must match the one
		// in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer already sets cache. It is replaced here only when it is null or
		// the shared EMPTY map.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(defaultCacheSize(), cacheCallback);
		cache.statusListener = cacheStatusListener;
		// Each receiver is registered at most once. onDestroy unregisters it and resets the field
		// to null, so a new onCreate registers it again.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.example.player.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.example.player.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.example.player.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The receivers are already unregistered, so this save starts but its result is not
		// handled. savingFilename was cleared above, so a name left from an earlier save cannot
		// block it.
		saveIfChanged();
		// Maps can stay in the static caches registry after this service ends, so the listeners of
		// the current map and of every registered one are detached and they no longer call into
		// this instance.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		if (caches != null)
			for (AudioCacheMap registered : caches.values()) {
				registered.statusListener = null;
				registered.deleteListener = null;
			}
		cache = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind instead of onBind when clients bind again.
		return (true);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return (new ServiceBinder < AudioCacheControl >(this));
	}
	
	@SuppressWarnings("WeakerAccess")
	@Override
	public void setItemStatus(String uri, CacheItem.CacheStatus status) {
		if (cache != null)
			cache.setStatus(uri, status);
	}
	
	/**
	 * Returns the default audio cache size of 1024 items.
	 * @return The default cache size.
	 */
	static int defaultCacheSize() {
		return (1024);
	}

	private void showForegroundNotification(Notification notification) {
		// download raises the counter only when it starts a downloader, and the receiver
		// broadcasts below lower it.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Caches are maintained in a hash map with filenames for the keys.
	 * If the filename string is null or empty, the caches collection is
	 * unchanged. A null cache removes the entry for the filename.
	 * @param filename Name of the cache file.
	 * @param cache Cache to be attached or removed.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		// A null or empty filename leaves the registry untouched. The map is created lazily, is
		// static, and is shared by all service instances.
		if (filename != null && filename.length() > 0) {
			if (caches == null)
				caches = new ConcurrentHashMap <String, AudioCacheMap >();
			if (caches != null) {
				if (cache != null)
					caches.put(filename, cache);
				else
					caches.remove(filename);
			}
		}
	}
	
	/**
	 * Marks a cache file as not found in the shared preferences.
	 * The change is written with apply so it does not block the calling
	 * thread.
	 * @param context Current context from which getSharedPreferences can
	 *  be called.
	 * @param filename Name of the AudioCache file to mark.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// The flag is stored under "notfound_" plus the filename, in the private
					// "AudioCacheService" preferences.
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Starts a background AudioCacheSaver to save an AudioCacheMap to a
	 * file. The function does nothing if the file is currently being saved,
	 * the cache is null, or the cache filename is null or empty string.
	 * 
	 * @param filename Name of the cache file.
	 * @param cache Cache to be saved.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null) {
			// A second save of the name already being saved is dropped. A different name replaces
			// savingFilename, and from then on only that file's results are matched.
			if ( ! filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The intent carries only the filename, so the cache is registered under that name
				// before the saver starts.
				registerCache(filename, cache);
				intent.putExtra("com.example.player.extra.FILENAME", filename);
				intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
				savingFilename = filename;
				// The saver is started as a foreground service, so on Android 8 and later it must
				// call startForeground itself.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Retrieves an AudioCache object from the registered caches based on
	 * the filename used to load or save it from disk. If the cache is not
	 * in the caches collection, the function returns null.
	 * @param filename Name of the cache file to load.
	 * @return The cache with the specified name or null if the cache does
	 *  not exist yet or the filename is null or empty.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null)
			return (caches.get(filename));
		return (null);
	}
	
	private String loadingFilename;
	private String savingFilename;
	String currentCacheKey = "";
	private String queuedLoadFilename = "";
	/**
	 * Contains AudioCacheMap objects keyed by the 'filename' used to read
	 * and write them.
	 */
	private static Map <String, AudioCacheMap > caches = null;
	private long lastSaveTime;
	private long lastUpdateTime;
	
	void saveCache(String filename) {
		startSaving(filename, cache);
	}
	
	/**
	 * Saves the current active cache to storage if it is modified.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges())
			saveCache(currentCacheKey);
	}

	void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			// The same file is not loaded twice at once. The loader receiver clears
			// loadingFilename when a result for it arrives.
			if ( ! filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.player.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(queuedLoadFilename))
					queuedLoadFilename = "";
			}
		}
	}
	
	/**
	 * Assigns a new cache as the 'current' cache. If the cache is already
	 * registered its reference is set to the current cache object. If the
	 * cache does not exist, then it is created and loaded.
	 * If merge is true then the current cache is added to the new cache.
	 */
	void switchCache(String filename, boolean merge) {
		// getCache returns null for a null or empty filename, and registerCache and loadCache
		// ignore such a name. An empty filename therefore gives a new cache that is neither
		// registered nor loaded.
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			// A name not yet registered gets a new map, which takes the previous cache's entries
			// if merge is true.
			AudioCacheMap previous = this.cache;
			this.cache = new AudioCacheMap(defaultCacheSize(), cacheCallback);
			this.cache.statusListener = cacheStatusListener;
			if (merge && previous != null)
				this.cache.merge(previous);
			registerCache(filename, this.cache);
			loadCache(filename);
		} else {
			cache.deleteListener = cacheCallback;
			cache.statusListener = cacheStatusListener;
			if (merge && this.cache != null && cache != this.cache)
				cache.merge(this.cache);
			this.cache = cache;
		}
		currentCacheKey = filename;
	}
	
	private AudioCacheMap.DeleteListener cacheCallback = ( uri, path, deleted ) -> {
		if (deleted)
			broadcastDeleted(uri, path);
		else
			broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file,
					path));
	};
	
	private StatusListener statusListener = null;
	
	private StatusListener cacheStatusListener = ( uri, status ) -> {
		// Every status change stamps lastUpdateTime, which hasUnsavedChanges compares against
		// lastSaveTime.
		lastUpdateTime = System.currentTimeMillis();
		broadcastStatusChange(uri, status);
		if (statusListener != null)
			statusListener.onStatusChanged(uri, status);
	};
	
	private boolean hasUnsavedChanges() {
		// Both times start at 0, so a fresh service reports no changes until a status changes or a
		// load or merge completes.
		return (lastUpdateTime > lastSaveTime);
	}
	
	/**
	 * BroadcastReceiver for local broadcasts sent by the FileDownloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// determine whether the download is for the current cache
			boolean currentFile = false;
			String cacheFilename =
					intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
			// A download carries the currentCacheKey from when it was started, so after a
			// switchCache this is false for older downloads. The cache.contains checks below still
			// accept their uri if the new cache holds it.
			if (cacheFilename != null && cacheFilename.equals(currentCacheKey))
				currentFile = true;
			if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// the download in progress is tracked as pending
				String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// cache is null only after onDestroy, which unregisters this receiver first.
					if (currentFile || cache.contains(uri)) {
						String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
						cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
						addPendingDownload(uri);
						broadcastDownloading(uri, path);
					}
				}
			}
			if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentFile || cache.contains(uri)) {
						String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
						cache.setDownloaded(uri, true);
						cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
						// A cancelled PendingIntent is ignored; the item stays marked as
						// downloaded.
						if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent =
								intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ex) {
									// ignore
								}
							}
						}
						// download could be active even if the cache has changed:
						boolean decrement = currentFile;
						// This is checked before the uri is removed from the pending set below. A
						// download started under a cache that is no longer current is still
						// counted once, because it was recorded as pending when it started.
						if ( ! currentFile && isPendingDownload(uri))
							decrement = true;
						// remove the pending download
						if (pendingDownloads != null) {
							// Removing the uri here also means the AudioCacheUpdater's SAVED
							// broadcast for the same uri does not lower activeDownloads again,
							// since that handler only decrements for pending downloads.
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(uri, path);
						if (decrement) {
							--activeDownloads;
							// The count is clamped at zero. When no download remains, pending
							// changes are saved and the foreground notification is removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// downloads for a cache other than the active one are
					// recorded in their cache by the AudioCacheUpdater
					if (!currentFile) {
						String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
						// When the uri is also in the active cache, both branches run: the active
						// entry was updated above, and the owning cache is still updated through
						// the AudioCacheUpdater.
						if ( path == null || path.length() == 0 || uri == null ||
								uri.length() == 0 ||
								cacheFilename == null || cacheFilename.length() == 0)
							return;
						// The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied
						// first. KEY, PATH and AUDIO_CACHE_FILENAME are put afterwards and replace
						// any copied values with the same names.
						Intent updaterIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra(
								"com.example.player.extra.AUDIO_CACHE_FILENAME", cacheFilename);
						updaterIntent.putExtra(
								"com.example.player.extra.KEY", uri);
						updaterIntent.putExtra(
								"com.example.player.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// progress is only shown for the active cache
					if (currentFile || cache.contains(uri)) {
						long nBytes = intent.getLongExtra(
								"com.example.player.extra.PROGRESS_BYTES", 0);
						long nTotal = intent.getLongExtra(
								"com.example.player.extra.TOTAL_BYTES", 0);
						String filePath = intent.getStringExtra("com.example.player.extra.TO_PATH");
						if (filePath == null)
							filePath = "";
						else {
							// Only the last path segment is shown, e.g. "/music/a/song.mp3"
							// becomes "song.mp3". A path with no separator is shown whole.
							int separator = filePath.lastIndexOf('/');
							if (separator < 0)
								separator = filePath.lastIndexOf('\\');
							if (separator >= 0)
								filePath = filePath.substring(separator + 1);
						}
						// The int casts wrap for sizes above Integer.MAX_VALUE bytes.
						Notification notification = getNotificationBuilder()
								.setContentText(filePath)
								.setProgress((int)nTotal, (int)nBytes, false)
								.build();
						// Reusing the id passed to startForeground updates the foreground
						// notification instead of posting a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentFile || cache.contains(uri)) {
						cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
						if (currentFile || isPendingDownload(uri)) {
							// remove the pending download
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// same rules as CANCELLED
					if (currentFile || cache.contains(uri)) {
						cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra(
								"com.example.player.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The downloader's message goes in the FILE extra here. broadcastError
							// sends FILE as an empty string instead.
							errorIntent.putExtra("com.example.player.extra.FILE", errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else
							broadcastError();
						if (currentFile || isPendingDownload(uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        	String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
	        	// startSaving replaces savingFilename when a different file starts saving, so
	        	// results for any earlier name are ignored here.
	        	if (filename != null && filename.equals(savingFilename)) {
        			// lastSaveTime is set only on SAVED, to the time the save started, so changes
        			// made while it ran still count as unsaved. After CANCELLED or ERROR,
        			// hasUnsavedChanges stays true and the next saveIfChanged tries again.
        			lastSaveTime = intent.getLongExtra("com.example.player.extra.TIMESTAMP", 0L);
	        		broadcastCacheSaved(filename);
	        		savingFilename = "";
	        		// load a cache that was queued while saving
	        		if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
	        			// A queued load starts once the save has ended, whether it succeeded, was
	        			// cancelled or failed.
	        			loadCache(queuedLoadFilename);
	        			queuedLoadFilename = "";
	        		}
	        	}
	        } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
	        	if (filename != null && filename.equals(savingFilename)) {
	        		broadcastCancelled(filename);
	        		savingFilename = "";
	        		if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
	        			loadCache(queuedLoadFilename);
	        			queuedLoadFilename = "";
	        		}
	        	}
	        } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
	        	if (filename != null && filename.equals(savingFilename)) {
	        		broadcastError();
	        		savingFilename = "";
	        		if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
	        			loadCache(queuedLoadFilename);
	        			queuedLoadFilename = "";
	        		}
	        	}
	        }
		}

	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
					boolean success = false;
					// A merge with the current key is refused; otherwise the active cache's own
					// file would be deleted below.
					if (filename != null && filename.length() > 0 &&
							! filename.equals(currentCacheKey)) {
						AudioCacheMap cache = getCache(filename);
						if (cache != null) {
							cache.deleteListener = cacheCallback;
							cache.statusListener = cacheStatusListener;
							// Entries of the current cache are merged into the loaded map, which
							// then becomes current. Nothing is merged when the loaded map already
							// is the current one.
							if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
								cache.merge(AudioCacheService.this.cache);
							AudioCacheService.this.cache = cache;
							// The merged map is also registered under the current key, so a later
							// save of currentCacheKey writes the merged entries, not the map
							// registered there before.
							registerCache(currentCacheKey, AudioCacheService.this.cache);
							// delete the file that was merged
							File file = getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							if (file.exists())
								new FileDeleteTask( ( result ) -> {} ).execute(path); // no callback needed
							// The merged file's name is recorded as not found and dropped from the
							// registry, so its entries now live only under the current key.
							markNotFound(AudioCacheService.this, filename);
							if (caches != null)
								caches.remove(filename);
							success = true;
						}
					}
					if (success) {
						// Stamping the update time marks the merge as unsaved, so saveIfChanged
						// and ONLY_IF_CHANGED saves will write it.
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else if (filename != null && filename.length() > 0 && filename.equals(currentCacheKey)) {
					// the loaded cache replaces the current one and takes
					// over its entries
					switchCache(filename, true);
					// A normal load is accepted only for the current key. switchCache then finds
					// the map registered under it and merges the previous entries if a different
					// map was current.
					if (filename.equals(queuedLoadFilename))
						queuedLoadFilename = "";
					lastUpdateTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFilename = "";
				} else if (filename != null && filename.equals(loadingFilename)) {
					// Another file's map stays registered under its name; the load has ended, so
					// the file can be loaded again.
					loadingFilename = "";
				}
			} else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				// a missing merge file is only marked as not found
				if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, filename);
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				// Failures of a merge load are not reported and leave loadingFilename unchanged.
				if ( ! intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false) &&
						filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
		
	}
	
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		
		public AudioCacheUpdaterReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// the key and path of the saved item are in the Intent
				String uri = intent.getStringExtra("com.example.player.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.example.player.extra.PATH");
					if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent =
							intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// ignore
							}
						}
					}
					// Only pending downloads lower the counter. A uri already cleared by the
					// DOWNLOADED handler is only broadcast as downloaded.
					if (isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(uri, path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else
						broadcastDownloaded(uri, path);
				}
			} else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.example.player.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.example.player.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
		
	}
	
	@Override
	public boolean enqueueDownload(String uri) {
		return (download(uri, false, false, null));
	}
	
	public boolean download(String uri, boolean overwrite, boolean autoplay,
			PendingIntent pendingIntent) {
		// A uri that is already pending returns true without starting another downloader.
		if (isPendingDownload(uri))
			return (true); // already downloading
		if (cache != null && uri != null && uri.length() > 0) {
			// With overwrite false, an item whose file still exists is reported as
			// ALREADY_IN_CACHE and set READY. A cached entry whose file is gone is downloaded
			// again.
			if ( ! overwrite && cache.isCached(uri)) {
				String destPath = cache.getFilePath(uri);
				File file = new File(destPath);
				if (file.exists()) {
					cache.setStatus(uri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(uri, destPath);
					return (true);
				}
			}
			// Offline, nothing is queued and false is returned.
			if (NetworkChecker.isConnected()) {
				cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
				new File(cache.getDirectory()).mkdirs();
				String path = cache.generateFilePath(uri);
				cache.setFilePath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.example.player.extra.FROM_URI", uri);
				intent.putExtra("com.example.player.extra.TO_PATH", cache.getFilePath(uri));
				intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
				// The download is tagged with the cache that is current now. The receivers compare
				// this tag with currentCacheKey to tell whether the cache was switched since.
				intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
				intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null)
					intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);
				// The downloader always gets OVERWRITE false; the overwrite argument only decides
				// whether the check above is skipped.
				intent.putExtra("com.example.player.extra.OVERWRITE", false);
				ArrayList <String > mimeTypes = new ArrayList <String >();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES",
						mimeTypes);
				// The notification starts with empty content text; PROGRESS broadcasts fill in the
				// file name.
				showForegroundNotification(getNotificationBuilder()
						.setContentText("") // no content text yet
						.build());
				startService(intent);
				// LocalBroadcastManager delivers asynchronously on the main thread, so the entry
				// exists before any broadcast for this download is handled here.
				addPendingDownload(uri);
				return (true);
			}
		}
		return (false);
	}
	
	@Override
	public String getCacheDirectory() {
		if (cache != null)
			return (cache.getDirectory());
		return ("");
	}
	
	/**
	 * Java runs field initializers in textual order, and this one passes cacheCallback, so
	 * cacheCallback must stay declared above this field. If it were moved below, the map would get
	 * null as its delete listener.
	 */
	AudioCacheMap cache =
		new AudioCacheMap(defaultCacheSize(), cacheCallback);
	
	private void broadcastAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FROM_URI", uri);
		intent.putExtra("com.example.player.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FROM_URI", uri);
		intent.putExtra("com.example.player.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FROM_URI", uri);
		intent.putExtra("com.example.player.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastStatusChange(String uri, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.STATUS", status.name());
		intent.putExtra("com.example.player.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastErrorMessage(String uri, String error) {
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.example.player.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FROM_URI", uri);
		intent.putExtra("com.example.player.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastCacheSaved(String key) {
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * This counts downloads that hold the foreground notification. Receivers keep it at zero or
	 * above and remove the notification only when it returns to zero.
	 */
	private int activeDownloads;

	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * This is set to null whenever it becomes empty, and isPendingDownload treats null as empty.
	 */
	private Set <String > pendingDownloads;
	
	/**
	 * Gets or creates a builder for a download notification. The builder
	 * is reused so in-progress downloads can update an existing foreground
	 * notification instead of creating a new one.
	 * @return A builder for a foreground notification.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// setOnlyAlertOnce keeps the repeated progress updates on this reused builder silent.
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true) // no vibrations
					.setOngoing(true)
					.setShowWhen(false);
		}
		return (notificationBuilder);
	}
	
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet <>();
		pendingDownloads.add(uri);
	}
	
	/**
	 * @param uri FileUri to test to determine if the file is being downloaded.
	 * @return True if the file is known to be downloading.
	 */
	boolean isPendingDownload(String uri) {
		return (pendingDownloads != null && uri != null &&
				pendingDownloads.contains(uri));
	}

	public void setItemCompleted(String uri, boolean completed) {
		if (cache != null)
			cache.setDownloaded(uri, completed);
	}

	public void setItemSize(String uri, int size) {
		if (cache != null)
			cache.setSize(uri, size);
	}

	public void setItemSizeWithStatus(String uri, int size, CacheItem.CacheStatus status) {
		if (cache != null)
			cache.setSizeAndStatus(uri, size, status);
	}
	
	/**
	 * Deletes the file of a cached item if it is on disk and resets the
	 * item to READY. An existing file is deleted on another thread and the
	 * status is set when the deletion has finished.
	 * @param uri URI of the file to be deleted.
	 * @return True if the item was found in the cache, false otherwise.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public boolean deleteCacheItem(final String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			if (NetworkChecker.isConnected()) {
				// The item is only handled when online. Offline, or for a uri not in the cache,
				// false is returned and nothing changes.
				if (cache.isCached(uri)) {
					final String path = cache.getFilePath(uri);
					// do not delete path unless it is set
					if (path == null || path.length() <= 0)
						return (true);
					File file = new File(path);
					if (file.exists())
						new FileDeleteTask( ( result ) -> {
							// cache is read when the task finishes, so if another cache became
							// current in the meantime, the status is set on that one.
							if (result) {
								// cache is null once the service is destroyed
								if (cache != null) {
									cache.setDownloaded(uri, false); // deleted
									cache.setStatus(uri, CacheItem.CacheStatus.READY); // ready for download
								}
								broadcastDeleted(uri, path);
							} else
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file,
										path));
						}).execute(path);
					else {
						// A missing file counts as already deleted, but no DELETED broadcast is
						// sent in this case.
						cache.setDownloaded(uri, false); // not exists is same as deleted
						cache.setStatus(uri, CacheItem.CacheStatus.READY); // ready for download
					}
					return (true);
				}
			}
		}
		return (false);
	}
	
	@Override
	public CacheItem getCacheItem(String uri) {
		// Without a cache, an empty item is returned rather than null.
		if (cache != null)
			return (cache.getItem(uri));
		else
			return (CacheItem.empty());
	}

	@Override
	public boolean hasItem(String uri) {
		if (cache != null)
			return (cache.contains(uri));
		return (false);
	}

	@Override
	public boolean isItemCached(String uri) {
		if (cache != null)
			return (cache.isCached(uri));
		return (false);
	}

	@Override
	public String getItemFilePath(String uri) {
		if (cache != null)
			return (cache.getFilePath(uri));
		return ("");
	}

	@Override
	public String getItemFileName(String uri) {
		if (cache != null)
			return (cache.getFileName(uri));
		return ("");
	}

}
