/*
 * Holds the cache key and the path of the file to delete; FileDeleteTask calls onDeleted once the
 * delete has run.
 */
package zennolor.music.classic;

/**
 * Applies a FileDeleteTask's result to the service's cache, on the main thread.
 */
public class FileDeleteCallback {
	private final AudioCacheService service;
	private final String fromFile;
	private final String path;

	public FileDeleteCallback(AudioCacheService service, String fromFile, String path) {
		this.service = service;
		this.fromFile = fromFile;
		this.path = path;
	}

	/**
	 * A deleted file leaves the entry READY and not downloaded; otherwise the error names it.
	 */
	void onDeleted(boolean deleted) {
		if (deleted) {
			// downloaded is cleared before the status changes, so a listener reacting to READY
			// already sees isCached false.
			service.setDownloaded(fromFile, false);
			service.setStatus(fromFile, CacheStatus.READY);
			service.broadcastDeleted(fromFile, path);
		} else {
			service.broadcastErrorMessage(fromFile, "Could not delete " + path);
		}
	}
}
