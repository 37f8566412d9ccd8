/*
 * Acts exactly as ServiceCacheListener, built from the receiver's service field.
 */
package zennolor.music.classic;

/**
 * The listener on a map that a load brought in; it reaches the service through the loader's
 * receiver.
 */
public class CacheUpdateListener extends ServiceCacheListener {
	public CacheUpdateListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
