/*
 * Names the load, expand and save stages of a playlist manager, each with its outcomes.
 */
package com.zalmeno.didikempot.offline;

/**
 * Status of a playlist manager, stored by name in its SharedPreferences and sent in its broadcasts.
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
