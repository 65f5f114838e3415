/*
 * A playlist comes from a PlaylistLoader that parses the JSON file, or from a PlaylistExpander
 * that builds it from parallel arrays. The public constructor copies a loaded result, and the
 * private ones serve parsing and expansion. Both helpers keep a volatile state that another thread
 * can set to CANCELLED, and they check it between lines or tracks. Saving stamps the JSON with the
 * current time, which the loader reads back as loadedAt.
 */
package com.draviro.jordandev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks. It is kept in a JSON file among the app's private files:
 * {@code {"loadedAt": ms, "playlistId", "folder", "title", "description", "expanderId",
 * "trackTypes", "tracks": [{"file", "title", "description", "type"}]}}, where loadedAt is the
 * time its data was made.
 */
public class Playlist {

    /**
     * All fields are final, so the same Track can be shared between playlists.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Public and mutable; the JSON file and the expander fill them, and a caller may change them
     * later.
     */
    public String playlistId;
    public String folder;
    public String title;
    public String description;
    public String expanderId;
    public String trackTypes;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Used by PlaylistExpander, which sets every field itself.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Requires a successful load: loader.playlist is null until then, and reading it would
        // throw. The new list holds the loaded Track objects.
        final Playlist loaded = loader.playlist;
        playlistId = loaded.playlistId;
        folder = loaded.folder;
        title = loaded.title;
        description = loaded.description;
        expanderId = loaded.expanderId;
        trackTypes = loaded.trackTypes;
        tracks.addAll(loaded.tracks);
    }

    /**
     * optString returns "" for a missing key, while getJSONArray throws when "tracks" is missing,
     * so a file without tracks fails to load.
     */
    private Playlist(JSONObject json) throws JSONException {
        playlistId = json.optString("playlistId");
        folder = json.optString("folder");
        title = json.optString("title");
        description = json.optString("description");
        expanderId = json.optString("expanderId");
        trackTypes = json.optString("trackTypes");
        // This local array shadows the field, which is why the loop adds through this.tracks.
        final JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            final JSONObject track = tracks.getJSONObject(i);
            this.tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
    }

    /**
     * org.json drops a key whose value is null, so a null title is not written and comes back as
     * "" through optString.
     */
    private JSONObject toJson(long loadedAt) throws JSONException {
        final JSONArray tracks = new JSONArray();
        for (Track track : this.tracks) {
            tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("type", track.type));
        }
        return new JSONObject().put("loadedAt", loadedAt).put("playlistId", playlistId)
                .put("folder", folder).put("title", title).put("description", description)
                .put("expanderId", expanderId).put("trackTypes", trackTypes).put("tracks", tracks);
    }

    /**
     * Loads a playlist from a file, or saves one to a file.
     */
    public static class PlaylistLoader {

        /**
         * LOADED and FAILED are set by load; CANCELLED is set only from outside.
         */
        public enum LoaderState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen at the next line of the
         * read.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The time in ms, stored in the file, when the loaded data was made.
         */
        public long loadedAt;
        /**
         * Null for a loader built without a playlist until load succeeds; save needs it set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app's private file of that name. The read stops once {@code state} is set
         * to {@code CANCELLED}.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the file cannot be read
         */
        public void load(Context context, String filename) throws IOException {
            // A CANCELLED set before the call is overwritten here, so only a cancel that comes
            // during the read stops it.
            state = LoaderState.RUNNING;
            final StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Returns without an exception, leaving the state CANCELLED and the playlist
                    // and loadedAt unchanged.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    text.append(line).append('\n');
                }
                // The whole text is parsed at once after reading, so cancellation can only stop
                // the read, not the parse.
                final JSONObject json = new JSONObject(text.toString());
                // A missing or non-numeric loadedAt throws JSONException, which ends as FAILED and
                // an IOException.
                loadedAt = json.getLong("loadedAt");
                playlist = new Playlist(json);
                state = LoaderState.LOADED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist to the app's private file of that name, stamped with the time now.
         */
        public void save(Context context, String filename) throws IOException {
            // MODE_PRIVATE replaces any earlier file of that name.
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(playlist.toJson(System.currentTimeMillis()).toString());
            } catch (JSONException e) {
                throw new IOException("Unwritable playlist " + filename, e);
            }
        }

        /**
         * @return {@code true} once the load is cancelled
         */
        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from string arrays, one track per file.
     */
    public static class PlaylistExpander {

        /**
         * EXPANDED is set only by a build that finished; CANCELLED is set only by cancel.
         */
        public enum ExpanderState { PENDING, RUNNING, EXPANDED, CANCELLED }

        /**
         * Volatile so that cancel on one thread stops a build running on another.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String title;
        public String description;
        public String expanderId;
        public String trackTypes;
        private final String playlistId;
        private final String folder;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Returns this for chaining. The arrays are stored as given, and build needs titles,
         * descriptions and types to be at least as long as files.
         */
        public PlaylistExpander withData(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = trackTypes;
            return this;
        }

        /**
         * @return The playlist, or {@code null} once cancelled
         */
        public Playlist build() {
            // A cancel before build returns null at once and leaves the state CANCELLED.
            if (isCancelled()) {
                return null;
            }
            // Overwrites only a non-cancelled state, so a cancel during the loop is still seen.
            state = ExpanderState.RUNNING;
            final Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.folder = folder;
            playlist.title = title;
            playlist.description = description;
            playlist.expanderId = expanderId;
            playlist.trackTypes = trackTypes;
            // files decides the track count: three files give three tracks built from index 0 to 2
            // of every array.
            for (int i = 0; i < files.length; i++) {
                // A cancel during the loop discards the partly built playlist and returns null.
                if (isCancelled()) {
                    return null;
                }
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            state = ExpanderState.EXPANDED;
            return playlist;
        }
    }
}
