package com.mivorio.dev821064.app954568;

/**
 * The step a playlist manager is at, or how its last step ended. Stored and broadcast by name, so
 * the constants keep their names.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
