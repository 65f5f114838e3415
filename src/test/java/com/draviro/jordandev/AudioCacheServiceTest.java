/*
 * Drives AudioCacheService in-process under Robolectric. setUp registers a local receiver for the
 * cache service's broadcasts and creates and starts the service. Each test then calls the service
 * directly or sends it action intents. Helper services the cache starts are only recorded, so
 * runStarted builds each one and runs its onHandleIntent on the test thread. Broadcasts arrive
 * only when the main looper is idled, and await polls for those that follow work on other threads.
 * A local HttpServer serves the downloads.
 */
package com.draviro.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Only actions under this prefix are heard, so the helpers' own broadcasts, such as the
	 * loader's FILE_NOT_FOUND, never reach received.
	 */
	private static final String BROADCAST = "com.example.player.AudioCache.broadcast.";
	private static final String EXTRA = "com.example.player.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper, in order of delivery, so last finds the newest match.
	 */
	private final List <Intent > received = new ArrayList <>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private ServiceController <AudioCacheService > controller;
	private AudioCacheService service;
	private HttpServer server;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		// CANCELLED and other results are not listed, so last and await cannot see them.
		for (String name : new String[] { "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
				"STATUS_CHANGE", "ERROR", "LOADED", "DELETED", "SAVED" })
			filter.addAction(BROADCAST + name);
		// Needed because every reply built by CacheTaskService carries CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Creates the service and delivers START with start id 1; later requests use id 2.
		controller = Robolectric.buildService(AudioCacheService.class,
				new Intent("com.example.player.AudioCache.action.START")).create().startCommand(0, 1);
		service = controller.get();
	}

	@After
	public void tearDown() {
		// Destroying the service lets the next test start from a new instance.
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		if (server != null)
			server.stop(0);
	}

	/**
	 * Calls onStartCommand directly, then idles so that broadcasts posted to the main looper are
	 * delivered.
	 */
	private void start(Intent intent) {
		service.onStartCommand(intent, 0, 2);
		idle();
	}

	private static Intent action(String name) {
		return (new Intent("com.example.player.AudioCache.action." + name));
	}

	/**
	 * LocalBroadcastManager delivers through the main looper, which Robolectric runs only when it
	 * is idled.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Does the host's part for the next service the cache service started. */
	private void runStarted(Class <? extends CacheTaskService > type) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(type, intent).create().get().onHandleIntent(intent);
		idle();
	}

	/**
	 * Searches from the end, so the latest broadcast of that action wins; null when none came.
	 */
	private Intent last(String name) {
		for (int i = received.size() - 1; i >= 0; i--)
			if (received.get(i).getAction().equals(BROADCAST + name))
				return (received.get(i));
		return (null);
	}

	/** Waits for a broadcast that follows work on another thread. */
	private Intent await(String name) throws InterruptedException {
		for (int i = 0; i < 500 && last(name) == null; i++) {
			Thread.sleep(10);
			idle();
		}
		return (last(name));
	}

	/**
	 * Port 0 lets the system pick a free port. One server is shared per test, with a context per
	 * path, and tearDown stops it.
	 */
	private String serve(String path, String contentType, byte[] body) throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// Passing the body length sets Content-Length, so the downloader knows its
			// TOTAL_BYTES.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return ("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	/**
	 * Creates an empty file, making its folder first if needed, inside the service's cache
	 * directory.
	 */
	private File cacheFile(String name) throws Exception {
		File file = new File(service.getCacheDirectory(), name);
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		return (file);
	}

	/**
	 * Expects the channel "Audio cache" to exist after start. A FileDownloader DOWNLOADING
	 * broadcast should set the item to DOWNLOADING and come back as the service's own DOWNLOADING.
	 */
	@Test
	public void startMakesChannelAndRegistersReceivers() {
		NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Audio cache", manager.getNotificationChannel("audio_cache").getName());
		Intent downloading = new Intent("com.example.player.FileDownloader.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra(EXTRA + "FROM_URI", "http://host/a.mp3");
		downloading.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "");
		LocalBroadcastManager.getInstance(app).sendBroadcast(downloading);
		idle();
		assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getCacheItem("http://host/a.mp3").status);
		assertNotNull(last("DOWNLOADING"));
	}

	/**
	 * Casting the binder is unchecked, hence the suppression. A status set on an unknown uri
	 * should create the item, and after idling a STATUS_CHANGE should carry the status name and
	 * the uri as FILE.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void boundClientSetsAndReadsStatus() {
		AudioCacheControl control =
			((ServiceBinder <AudioCacheControl >)controller.get().onBind(new Intent())).getService();
		control.setItemStatus("http://host/b.mp3", CacheItem.CacheStatus.QUEUED);
		assertTrue(control.hasItem("http://host/b.mp3"));
		assertFalse(control.isItemCached("http://host/b.mp3"));
		assertEquals(CacheItem.CacheStatus.QUEUED, control.getCacheItem("http://host/b.mp3").status);
		idle();
		assertEquals("QUEUED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		assertEquals("http://host/b.mp3", last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
	}

	/**
	 * With merge true, the registered map itself should become current, hold the old map's items
	 * as well as its own, and give its name to currentCacheKey.
	 */
	@Test
	public void switchCacheToRegisteredNameMergesOldEntries() {
		service.setItemStatus("http://host/old.mp3", CacheItem.CacheStatus.READY);
		AudioCacheMap registered = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		registered.setStatus("http://host/new.mp3", CacheItem.CacheStatus.QUEUED);
		AudioCacheService.registerCache("switch-registered", registered);
		service.switchCache("switch-registered", true);
		assertSame(registered, AudioCacheService.getCache("switch-registered"));
		assertTrue(service.hasItem("http://host/old.mp3"));
		assertTrue(service.hasItem("http://host/new.mp3"));
		assertEquals("switch-registered", service.currentCacheKey);
	}

	/**
	 * In a map bounded to one item, the second item evicts the first and deletes its file, which
	 * is reported as DELETED with TO_PATH. A failed delete is reported as an ERROR with its
	 * message, and the entry still leaves the map.
	 */
	@Test
	public void mapOverItsBoundDeletesEvictedFilesAndReportsThem() throws Exception {
		AudioCacheService.registerCache("bound-of-one", new AudioCacheMap(1, null));
		service.switchCache("bound-of-one", false);
		File file = cacheFile("evicted.mp3");
		service.cache.setFilePath("http://host/evicted.mp3", file.getPath());
		service.setItemStatus("http://host/next.mp3", CacheItem.CacheStatus.QUEUED);
		idle();
		assertFalse(file.exists());
		assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		// a folder with a file in it cannot be deleted
		File folder = new File(service.getCacheDirectory(), "undeletable");
		// mkdirs makes both the folder and a folder inside it, so File.delete on the outer folder
		// fails.
		new File(folder, "inside").mkdirs();
		service.cache.setFilePath("http://host/next.mp3", folder.getPath());
		service.setItemStatus("http://host/third.mp3", CacheItem.CacheStatus.QUEUED);
		idle();
		assertEquals("Unable to delete file " + folder.getPath(),
				last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertFalse(service.hasItem("http://host/next.mp3"));
		new File(folder, "inside").delete();
		folder.delete();
	}

	/**
	 * A SAVE_CACHE request should run AudioCacheSaver and leave the file among the app's files.
	 * Registering null then forces switchCache to read the file: the item is absent until the
	 * loader runs and has its saved status afterwards.
	 */
	@Test
	public void savedCacheLoadsBackThroughSwitchCache() {
		service.setItemStatus("http://host/kept.mp3", CacheItem.CacheStatus.QUEUED);
		start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved-cache"));
		runStarted(AudioCacheSaver.class);
		assertEquals("saved-cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath("saved-cache").exists());

		AudioCacheService.registerCache("saved-cache", null);
		service.switchCache("saved-cache", false);
		assertFalse(service.hasItem("http://host/kept.mp3"));
		runStarted(AudioCacheLoader.class);
		assertEquals("saved-cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem("http://host/kept.mp3").status);
	}

	/**
	 * A load of a missing file should reach this receiver as the cache service's ERROR and leave
	 * nothing registered under that name.
	 */
	@Test
	public void loadOfMissingFileGivesError() {
		start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing-cache"));
		runStarted(AudioCacheLoader.class);
		assertNotNull(last("ERROR"));
		assertNull(AudioCacheService.getCache("missing-cache"));
	}

	/**
	 * A DELETE request should remove the file and reset the item to not cached and READY. The
	 * DELETED broadcast follows work on another thread, hence await.
	 */
	@Test
	public void deleteRemovesFileAndResetsItem() throws Exception {
		File file = cacheFile("deleted.mp3");
		service.cache.setFilePath("http://host/deleted.mp3", file.getPath());
		service.setItemCompleted("http://host/deleted.mp3", true);
		start(action("DELETE").putExtra(EXTRA + "FROM_URI", "http://host/deleted.mp3"));
		assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isItemCached("http://host/deleted.mp3"));
		assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem("http://host/deleted.mp3").status);
	}

	/**
	 * A load with MERGE_AND_DELETE, run without going through the service, should merge its items
	 * into the current map without registering them and record the notfound_ preference. Its file
	 * should be deleted later, which the loop polls for.
	 */
	@Test
	public void mergeAndDeleteLoadBecomesCurrentAndDeletesItsFile() throws Exception {
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		other.setStatus("http://host/merged.mp3", CacheItem.CacheStatus.READY);
		other.save(app, "merge-source");
		service.setItemStatus("http://host/current.mp3", CacheItem.CacheStatus.QUEUED);
		Intent load = new Intent(app, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "merge-source")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true);
		Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		assertEquals("merge-source", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.hasItem("http://host/merged.mp3"));
		assertTrue(service.hasItem("http://host/current.mp3"));
		assertNull(AudioCacheService.getCache("merge-source"));
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
				.getBoolean("notfound_merge-source", false));
		for (int i = 0; i < 500 && app.getFileStreamPath("merge-source").exists(); i++)
			Thread.sleep(10);
		assertFalse(app.getFileStreamPath("merge-source").exists());
	}

	/**
	 * The 100000-byte body needs more than one 64 KiB read. After the download the file should sit
	 * in the cache directory whole, and the autoplay intent should be sent. A second request for
	 * the same uri should return true and answer ALREADY_IN_CACHE with the path.
	 */
	@Test
	public void downloadCachesFileAndSendsAutoplayIntent() throws Exception {
		byte[] audio = new byte[100000];
		String uri = serve("/song.mp3", "audio/mpeg", audio);
		// FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
				PendingIntent.FLAG_IMMUTABLE);
		start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem(uri).status);
		runStarted(FileDownloader.class);
		assertNotNull(last("DOWNLOADING"));
		assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		File file = new File(service.getItemFilePath(uri));
		assertEquals(service.getCacheDirectory(), file.getParent());
		assertEquals(audio.length, Files.readAllBytes(file.toPath()).length);
		assertTrue(service.isItemCached(uri));
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		assertTrue(service.enqueueDownload(uri));
		idle();
		assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// nothing is downloaded, so the download notification is not put up again
		assertTrue(shadowOf(service).isForegroundStopped());
		file.delete();
	}

	/**
	 * The text/html answer is refused, so the ERROR's FILE extra should name the type, the item
	 * should end as ERROR and no file should remain.
	 */
	@Test
	public void htmlAnswerGivesErrorWithMessage() throws Exception {
		String uri = serve("/page.mp3", "text/html", "<html></html>".getBytes("UTF-8"));
		start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
		runStarted(FileDownloader.class);
		assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
		assertFalse(new File(service.getItemFilePath(uri)).exists());
	}

	/**
	 * The download is started while first-cache is current and finishes after a switch to
	 * second-cache. The result should not enter the current map; instead AudioCacheUpdater should
	 * record it in the first cache's file, which is read back to check it.
	 */
	@Test
	public void downloadEndingAfterSwitchIsRecordedInItsCacheFile() throws Exception {
		String uri = serve("/late.mp3", "audio/mpeg", new byte[10]);
		service.switchCache("first-cache", false);
		// Discards the loader start for first-cache so that the next recorded start is the
		// download.
		shadowOf(app).getNextStartedService(); // its loader finds no file
		start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
		Intent download = shadowOf(app).getNextStartedService();
		service.switchCache("second-cache", false);
		// Discards the loader start for second-cache so that runStarted then finds the updater.
		shadowOf(app).getNextStartedService();
		Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
		idle();
		assertFalse(service.hasItem(uri));
		runStarted(AudioCacheUpdater.class);
		assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		AudioCacheMap first = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		first.load(app, "first-cache");
		assertTrue(first.isCached(uri));
		// Removes the downloaded file, which lies outside the test's temporary files.
		new File(first.getFilePath(uri)).delete();
	}

}
