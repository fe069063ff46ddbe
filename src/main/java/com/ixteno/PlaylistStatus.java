package com.ixteno;

/**
 * What a playlist manager is doing, or the outcome of what it last did.
 */
enum PlaylistStatus {
    /**
     * UNKNOWN stands alone. Each later row is one step: its in-progress value, then its outcomes.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
