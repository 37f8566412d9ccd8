package zennolor.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results that match savingFile. SAVED, CANCELLED and ERROR all end the
 * save and then load any queued file, so a switch requested through loadOrQueue goes ahead even
 * when the save failed.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("sampledev.music.classic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
			if (fileName == null || !fileName.equals(service.savingFile))
				return;
			service.broadcastSaved(fileName);
			service.saving = false;
			service.savingFile = "";
			if (service.queuedFile != null && service.queuedFile.length() > 0) {
				service.loadCache(service.queuedFile);
				service.queuedFile = "";
			}
		} else if ("sampledev.music.classic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
			if (fileName == null || !fileName.equals(service.savingFile))
				return;
			service.broadcastCancelled(fileName);
			service.saving = false;
			service.savingFile = "";
			if (service.queuedFile != null && service.queuedFile.length() > 0) {
				service.loadCache(service.queuedFile);
				service.queuedFile = "";
			}
		} else if ("sampledev.music.classic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
			if (fileName == null || !fileName.equals(service.savingFile))
				return;
			service.broadcastError();
			service.saving = false;
			service.savingFile = "";
			if (service.queuedFile != null && service.queuedFile.length() > 0) {
				service.loadCache(service.queuedFile);
				service.queuedFile = "";
			}
		}
	}

}
