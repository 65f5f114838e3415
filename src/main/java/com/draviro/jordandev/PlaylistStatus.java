/*
 * Lists the states of a playlist request: loading with its outcomes, then expanding and saving
 * with theirs.
 */
package com.draviro.jordandev;

/**
 * The status of the {@link AudioplayerPlaylistManager}'s last request.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
