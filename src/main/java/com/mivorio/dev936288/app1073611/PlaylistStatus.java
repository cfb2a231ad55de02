package com.mivorio.dev936288.app1073611;

/** What a playlist manager last did, stored for the screens' static queries. */
public enum PlaylistStatus {
    UNKNOWN, STALE, FRESH, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING, EXPANDING, LOADING,
    CANCELLED_LOADING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING
}
