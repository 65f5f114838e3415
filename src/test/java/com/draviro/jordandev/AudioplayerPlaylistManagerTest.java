/*
 * Robolectric tests that drive AudioplayerPlaylistManager's worker directly through onHandleIntent
 * with load, expand, save and cancel intents. Each test then checks the status kept by readStatus,
 * the static current playlist, and the broadcasts caught by a local receiver. The receiver logs
 * each broadcast as a short string, so a whole run can be compared as one list. Every test starts
 * with the current playlist cleared and a freshly created service. Intents must go through handle
 * so the main looper runs and queued broadcasts are delivered before any assertion.
 */
package com.draviro.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {

    private static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix();
    /**
     * Extra keys are built from this literal, so the intents made here only work while the manager
     * reads the same key spelling.
     */
    private static final String EXTRA = "com.draviro.jordandev.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String status = intent.getStringExtra(EXTRA + "STATUS");
            // Cuts PREFIX + "broadcast." off the action and appends any STATUS extra, e.g. a
            // PLAYLIST_NOT_LOADED broadcast with STATUS "STALE" is logged as "PLAYLIST_NOT_LOADED
            // STALE", and one without a status as just its name.
            received.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : ""));
        }
    };
    private AudioplayerPlaylistManager manager;

    @Before
    public void setUp() {
        final IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are caught; any other action the manager sends never
        // reaches received.
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Intents that carry CATEGORY_DEFAULT only match when the filter lists it too; intents
        // with no categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist is static and outlives a test, so it is reset here to keep one
        // test's load from leaking into the next.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // Only onCreate runs here; no start command is sent, and the tests call onHandleIntent
        // themselves.
        manager = Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Does the host's part: hands the intent to the worker and delivers the broadcasts. */
    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to the main looper, so received stays empty until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a one-track playlist whose loadedAt, in milliseconds, is what the freshness check
     * compares against the max age.
     */
    private void writePlaylist(String filename, long loadedAt) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(("{\"loadedAt\": " + loadedAt + ", \"playlistId\": \"walks\", \"folder\": \"audio\","
                    + " \"title\": \"Walks\", \"tracks\": [{\"file\": \"park.mp3\", \"title\": \"Park\","
                    + " \"description\": \"A walk\", \"type\": \"speech\"}]}").getBytes("UTF-8"));
        }
    }

    /**
     * Built by hand so the max age can be chosen; the missing and broken cases pass 0.
     */
    private Intent load(String filename, long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadOfFreshFileMakesItCurrent() throws Exception {
        // loadedAt is one second old, so the default max age from createLoadIntent has to exceed
        // that for the file to count as FRESH.
        writePlaylist("fresh.json", System.currentTimeMillis() - 1000);
        handle(AudioplayerPlaylistManager.createLoadIntent(app, "fresh.json"));
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
        assertEquals("[PLAYLIST_LOADED]", received.toString());
        final Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("walks", playlist.playlistId);
        assertEquals("park.mp3", playlist.tracks.get(0).file);
        // A successful load also hands the very same object to AudioService.playlist.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void staleMissingAndBrokenFilesAreNotLoaded() throws Exception {
        // 90,000,000 ms (25 h) is older than the 86,400,000 ms (24 h) max age below, so the file
        // is reported STALE.
        writePlaylist("stale.json", System.currentTimeMillis() - 90000000L);
        handle(load("stale.json", 86400000L));
        assertEquals(PlaylistStatus.STALE, AudioplayerPlaylistManager.readStatus(app));
        handle(load("missing.json", 0));
        assertEquals(PlaylistStatus.NOT_FOUND, AudioplayerPlaylistManager.readStatus(app));
        // Truncated JSON that cannot be parsed, which yields ERROR_LOADING rather than NOT_FOUND.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"tracks\": ".getBytes("UTF-8"));
        }
        handle(load("broken.json", 0));
        assertEquals(PlaylistStatus.ERROR_LOADING, AudioplayerPlaylistManager.readStatus(app));
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED ERROR_LOADING]",
                received.toString());
        // None of the three failed loads sets a current playlist.
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandRebuildsFromArraysAndSavesIt() throws Exception {
        writePlaylist("walks.json", System.currentTimeMillis());
        handle(AudioplayerPlaylistManager.createLoadIntent(app, "walks.json"));
        // EXPAND rebuilds the current playlist from four string-array resources, then saves it to
        // FILENAME because SAVE_AFTER_EXPANDING is set.
        handle(new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"));
        // The expand broadcast comes before the save broadcast, matching the rebuild-then-save
        // order.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(app));
        assertSame(AudioplayerPlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // Cleared so the playlist checked below can only come from reading expanded.json back.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        handle(AudioplayerPlaylistManager.createLoadIntent(app, "expanded.json"));
        final Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("Walks", expanded.title);
        // The title stays from the loaded file, and the playlist holds two tracks; the one at
        // index 1 takes its file, title and type from the arrays.
        assertEquals(2, expanded.tracks.size());
        assertEquals("chapter_1.mp3", expanded.tracks.get(1).file);
        assertEquals("Chapter 1", expanded.tracks.get(1).title);
        assertEquals("music", expanded.tracks.get(1).type);
    }

    @Test
    public void saveWithoutPlaylistFails() {
        // setUp cleared the current playlist, so there is nothing to save.
        handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, AudioplayerPlaylistManager.readStatus(app));
        // A failed save is reported as an ERROR broadcast carrying the status, not as
        // PLAYLIST_SAVED.
        assertEquals("[ERROR ERROR_SAVING]", received.toString());
    }

    @Test
    public void cancelBeforeLoadReportsCancelled() throws Exception {
        writePlaylist("cancelled.json", System.currentTimeMillis());
        // CANCEL goes through onStartCommand instead of handle, so it is recorded before the load
        // runs, and that load then reports CANCELLED_LOADING without setting a playlist.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        handle(AudioplayerPlaylistManager.createLoadIntent(app, "cancelled.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, AudioplayerPlaylistManager.readStatus(app));
        assertEquals("[ERROR CANCELLED_LOADING]", received.toString());
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
    }
}
