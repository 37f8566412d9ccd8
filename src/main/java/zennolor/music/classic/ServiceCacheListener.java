/*
 * Holds only the service reference; the client listener is read from the service.
 */
package zennolor.music.classic;

/**
 * AudioCacheService's listener on its map: each status change goes out as a STATUS_CHANGE
 * broadcast, then to the client listener set through setListener, if any.
 */
public class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String file, CacheStatus status) {
		service.broadcastStatusChange(file, status);
		// service.listener is read on every change, so a client listener set or cleared later
		// takes effect at once; the broadcast always goes first.
		if (service.listener != null)
			service.listener.onStatusChanged(file, status);
	}
}
