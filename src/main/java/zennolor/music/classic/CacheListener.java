/*
 * AudioCacheMap calls this only when an entry's status actually changes.
 */
package zennolor.music.classic;

/**
 * Told each time a cache entry's status changes.
 */
public interface CacheListener {
	void onStatusChanged(String file, CacheStatus status);
}
