/*
 * Groups states by job: loading ends FRESH, STALE, NOT_FOUND, or in its error or cancelled state,
 * and expanding and saving each have their own outcomes.
 */
package com.dalnetor.tumi;

/**
 * The state of the playlist service's last job, as stored in its shared preferences.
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
