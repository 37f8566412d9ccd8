package zennolor.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results. Every branch drops a name that differs from loadingFile, so
 * stale or repeated results change nothing.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("sampledev.music.classic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
			if (fileName == null || !fileName.equals(service.loadingFile))
				return;
			// The loaded map replaces the current cache and gets its listener before LOADED is
			// broadcast, so receivers of LOADED see the new map.
			service.cacheFileName = fileName;
			service.cache = (AudioCacheMap)intent.<AudioCacheMap>getParcelableExtra("sampledev.music.classic.extra.AUDIO_CACHE");
			if (fileName.equals(service.queuedFile))
				service.queuedFile = "";
			service.cache.setListener(new CacheUpdateListener(this));
			service.broadcastLoaded(fileName);
			service.loading = false;
			service.loadingFile = "";
		} else if ("sampledev.music.classic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
			if (fileName == null || !fileName.equals(service.loadingFile))
				return;
			service.broadcastCancelled(fileName);
			service.loading = false;
			service.loadingFile = "";
		} else if ("sampledev.music.classic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
			if (fileName == null || !fileName.equals(service.loadingFile))
				return;
			service.broadcastError();
			service.loading = false;
			service.loadingFile = "";
		}
	}

}
