/*
 * getService returns the very AudioCacheService that created the binder, so a bound client calls
 * it directly.
 */
package zennolor.music.classic;

import android.os.Binder;

/**
 * Hands a bound client the service itself: its CacheStore calls, downloadAudio, deleteAudio,
 * loadOrQueue and cancelDownload.
 */
public class ServiceBinder extends Binder {
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
