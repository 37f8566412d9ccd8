/*
 * Mutable record that AudioCacheMap edits through package-private fields; empty() builds a new
 * instance on every call.
 */
package zennolor.music.classic;

/**
 * One cache entry: its status, download progress, local file path and whether the file was
 * downloaded.
 */
public class CacheItem {
	CacheStatus status = CacheStatus.NONE;
	int progress;
	String filePath = "";
	boolean downloaded;

	/**
	 * The answer for a file the cache has no entry for.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
