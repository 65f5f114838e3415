package com.draviro.jordandev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link IntentService} subclass for handling asynchronous {@link Playlist} loading, expanding or saving requests.
 * A request is enqueued by sending an Intent with one of these actions:
 * <br/>{@code ACTION_LOAD} to load a Playlist from a given file
 * <br/>{@code ACTION_EXPAND} to expand the current Playlist with string array resources
 * <br/>{@code ACTION_SAVE} to save the current Playlist to a given file
 * <br/>{@code ACTION_CANCEL} to cancel any ongoing Playlist load or expand operation.
 * <br/>
 * <br/>Results and errors are sent back through a {@link LocalBroadcastManager}; the last status is
 * kept in {@code SharedPreferences}.
 */
public class AudioplayerPlaylistManager extends IntentService {

    // Main actions defining service behavior
    private static final String ACTION_PREFIX = "com.draviro.jordandev.Audioplayer_1604748056_89f2c85325.PlaylistManager.";
    /**
     * All action strings share ACTION_PREFIX, which getActionPrefix exposes so callers can build
     * filters for these actions and broadcasts.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    // Intent settings for PlaylistManager
    private static final String EXTRA_FILENAME = "com.draviro.jordandev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.draviro.jordandev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.draviro.jordandev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.draviro.jordandev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.draviro.jordandev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.draviro.jordandev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.draviro.jordandev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Intent extras sent back to broadcast receivers
    private static final String EXTRA_STATUS = "com.draviro.jordandev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID="com.draviro.jordandev.PlaylistManager.extra.PLAYLIST_ID";

    // Actions broadcast through the LocalBroadcastManager
    private static final String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";

    // SharedPreferences file and key holding the last status
    private static final String SHARED_PREFS_NAME = "com.draviro.jordandev.Audioplayer_1604748056_89f2c85325.PlaylistManager";
    /**
     * Key inside SHARED_PREFS_NAME. setStatus writes it and readStatus reads it, so other
     * components can check the status without binding to the service.
     */
    private static final String SHARED_PREFS_NAME_STATUS = "STATUS";

    /*
     * Current Playlist object held in-memory. Only one can be held at any given time.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each instance starts at UNKNOWN. The copy kept in SharedPreferences outlives the instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Creates the service and names its worker thread.
     */
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1604748056_89f2c85325_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is left alone so the write is not marked cancelled. Loads and expansions are
     * cancelled only while PENDING or RUNNING, so finished states stay as they are.
     */
    @Override
    public void onDestroy() {
        // Cancel a load still in progress (unless saving) and any expansion still in progress.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker thread is still busy with an earlier request. The cancel intent is still passed on to
     * super and reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save requests, one at a time on the worker thread.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the maximum age is one day. A value of 0 or less disables the age
                // check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist loaded just before a
                // cancel is reported as CANCELLED_LOADING and never made current.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The broadcast carries whatever status loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Expanding needs a current playlist. Without one it fails with ERROR_EXPANDING
                // and sends no playlist id.
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.playlistId;
                    // Missing resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id of 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion. A null filename keeps
                    // the extra's value, and savePlaylist then fails with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is seeded with the current playlist's id, folder,
                            // title, description, expanderId and track types before the resource
                            // arrays are added.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = currentPlaylist.title;
                                expander.description = currentPlaylist.description;
                                expander.expanderId = currentPlaylist.expanderId;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                playlist = expander
                                        .withData(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Expander cancellation is checked before the result, so a cancelled build is
                    // never made current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs only after the expanded playlist is current and broadcast.
                        // If it fails, the status ends as ERROR_SAVING even though the expansion
                        // succeeded.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If there is none, savePlaylist fails with
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing. Cancellation is handled via onStartCommand.
            }
        }
    }

    /**
     * Loads the playlist stored in the given file.
     *
     * @param filename The filename of the playlist
     * @param maxAgeMilliseconds The maximum age (in milliseconds) of the loaded
     *        playlist data. If this value is 0 or less, the age is not checked.
     * @return The loaded playlist, or {@code null}
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read here, and the age is this time minus loader.loadedAt. For
                // example, with the default maximum of 86400000 ms, data loaded 90000000 ms
                // earlier is STALE.
                final long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    return playlist;
                }

                final long age = timestamp - loader.loadedAt;
                // A negative age, meaning loadedAt is later than the clock, is also treated as
                // stale.
                if (maxAgeMilliseconds > 0 && (age < 0L || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Only a fresh playlist is built and passed to AudioService. It becomes current
                // later, in broadcastPlaylistLoaded.
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the playlist to a file. On failure the status becomes
     * {@code ERROR_SAVING} and an error is broadcast.
     *
     * @param playlist The playlist to save. If this value is {@code null}
     *        saving fails.
     * @param filename The filename to save the playlist to. If null or empty,
     *        saving fails.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null  || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Do synchronous saving of Playlist
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist. While the status is SAVING,
        // onDestroy does not cancel it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                // Runs synchronously on the worker thread, so the next queued request waits for
                // the write to finish.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending, so receivers that call getCurrentPlaylist see the new
        // playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID,playlist.playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        intent.putExtra(EXTRA_FILENAME,filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending, so receivers that call getCurrentPlaylist see the expanded
        // playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID,playlist.playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS is always present. The filename and playlist id are added only when non-null,
     * so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current status and saves it to {@code SharedPreferences}.
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_NAME_STATUS,status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call right after sees the new
                // value. The cost is blocking the calling thread, usually the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status from {@code SharedPreferences}.
     *
     * @param contextWrapper
     * @return The status, or {@code PlaylistStatus.UNKNOWN}
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (null != prefs && prefs.contains(SHARED_PREFS_NAME_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));

        }

        return status;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current {@link Playlist} object.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Retrieves the current {@link Playlist} object.
     *
     * @return The {@code Playlist} object.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates a {@link android.content.Intent} to load a {@link Playlist}.
     * Uses the main action {@code ACTION_LOAD} of this {@code IntentService}.
     *
     * @param context
     * @param filename
     * @return The created Intent object
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, so a load started from this intent never ends as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No checks
        return intent;
    }

    /**
     * Returns {@code true} if the service is currently expanding a supplied {@link Playlist}.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so this reflects the last status any instance wrote, not
        // whether the service is running.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if the service is currently loading a supplied {@link Playlist} or
     * expanding a supplied {@link Playlist}.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if the service is currently saving a supplied {@link Playlist} or
     * expanding a supplied {@link Playlist}.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
