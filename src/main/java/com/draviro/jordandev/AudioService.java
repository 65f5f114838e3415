/*
 * Holds the playlist last handed over by a load or by an expansion. The field is volatile, so a
 * reference set on one thread is seen on others.
 */
package com.draviro.jordandev;

/**
 * Stand-in for the player's side of the playlist hand-over: it records the playlist it is handed
 * and plays nothing. The player itself belongs to the host app.
 */
public class AudioService {

    /**
     * The playlist last handed over, or {@code null}
     */
    static volatile Playlist playlist;

    /**
     * Each call only replaces the reference, so the later of the two calls wins.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
