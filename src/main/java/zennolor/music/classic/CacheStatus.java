/*
 * Parcelled by name() and read back with valueOf, so the constant names are part of the saved
 * cache format.
 */
package zennolor.music.classic;

/**
 * Status of one cache entry, from QUEUED for download to DOWNLOADED, or READY once a cached file
 * was found on disk or deleted from it.
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR;
}
