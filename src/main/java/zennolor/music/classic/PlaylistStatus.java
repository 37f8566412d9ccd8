/*
 * Grouped by phase: loading, expanding and saving each have an in-progress, a success and an error
 * constant, and all but saving have a cancelled one.
 */
package zennolor.music.classic;

/**
 * Status of a PlaylistManager's most recent request. Managers store it by name in their own
 * preferences file, so readStatus and its kin turn the stored name back into a constant.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING;
}
