/*
 * Names each stage of loading, expanding and saving a playlist, with each stage's outcomes.
 */
package com.evronor.lautaru;

/**
 * The last step of the playlist manager, kept in its preferences and sent with its ERROR and
 * PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
