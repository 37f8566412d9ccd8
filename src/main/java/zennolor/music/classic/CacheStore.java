/*
 * Keys are full source URIs. getLocalName and generatePath derive a file name, and a path inside
 * getCacheDirectory, from such a key; the other calls read or write that key's entry. In
 * AudioCacheMap, a read of an unknown key answers defaults without adding it.
 */
package zennolor.music.classic;

/**
 * The cache map's calls, keyed by each file's source URI. AudioCacheService forwards every one of
 * them to its current map.
 */
public interface CacheStore {
	CacheItem getItem(String file);

	void setListener(CacheListener listener);

	/**
	 * Named apart from Context.getCacheDir, which AudioCacheService inherits as a Service.
	 */
	String getCacheDirectory();

	void setProgress(String file, int progress);

	/**
	 * Also sets the status to updateIfNotEqualsTo where the entry's status differs from it.
	 */
	void setProgress(String file, int progress, CacheStatus updateIfNotEqualsTo);

	void setStatus(String file, CacheStatus status);

	void setFilePath(String file, String path);

	void setDownloaded(String file, boolean downloaded);

	boolean contains(String file);

	boolean isCached(String file);

	CacheStatus getStatus(String file);

	String getFilePath(String fileName);

	String getLocalName(String fileName);

	String generatePath(String fileName);
}
