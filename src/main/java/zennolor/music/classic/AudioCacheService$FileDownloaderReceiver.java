package zennolor.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto cache statuses. A result with an empty name, or for an entry
 * the current map does not contain, is dropped; this covers a map replaced by a load while a
 * download was running.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("sampledev.music.classic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fromFile = intent.getStringExtra("sampledev.music.classic.extra.FROM_URI");
			if (fromFile == null || fromFile.length() <= 0)
				return;
			if (!service.cache.contains(fromFile))
				return;
			String path = intent.getStringExtra("sampledev.music.classic.extra.TO_PATH");
			service.cache.setStatus(fromFile, CacheStatus.DOWNLOADING);
			service.broadcastDownloading(fromFile, path);
		}
		// A plain if rather than else-if; the actions are distinct, so at most one branch runs per
		// broadcast.
		if ("sampledev.music.classic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fromFile = intent.getStringExtra("sampledev.music.classic.extra.FROM_URI");
			if (fromFile == null || fromFile.length() <= 0)
				return;
			if (!service.cache.contains(fromFile))
				return;
			String path = intent.getStringExtra("sampledev.music.classic.extra.TO_PATH");
			service.cache.setDownloaded(fromFile, true);
			service.cache.setStatus(fromFile, CacheStatus.DOWNLOADED);
			boolean isAutoplay = intent.getBooleanExtra("sampledev.music.classic.extra.AUTOPLAY", false);
			service.broadcastDownloaded(fromFile, path, isAutoplay);
		} else if ("sampledev.music.classic.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromFile = intent.getStringExtra("sampledev.music.classic.extra.FROM_URI");
			if (fromFile == null || fromFile.length() <= 0)
				return;
			if (!service.cache.contains(fromFile))
				return;
			// A cancelled download only updates the status; no broadcast is sent from here.
			service.cache.setStatus(fromFile, CacheStatus.CANCELLED);
		} else if ("sampledev.music.classic.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromFile = intent.getStringExtra("sampledev.music.classic.extra.FROM_URI");
			if (fromFile == null || fromFile.length() <= 0)
				return;
			if (!service.cache.contains(fromFile))
				return;
			service.cache.setStatus(fromFile, CacheStatus.ERROR);
			String errorMessage = intent.getStringExtra("sampledev.music.classic.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0)
				service.broadcastErrorMessage(fromFile, errorMessage);
			else
				service.broadcastError();
		}
	}

}
