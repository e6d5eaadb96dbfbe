package com.NorreVio;

/**
 * The statuses that Audio475516_PlaylistManager keeps in its preferences and sends with its
 * broadcasts.
 */
public enum PlaylistLoadStatus {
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
