package com.dev.app.abdelbasset.hamouda;

/** What a playlist manager is doing, or how its last request ended. */
public enum PlaylistStatus {
	UNKNOWN,
	/**
	 * The groups follow a manager's three requests: load, expand and save.
	 */
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
