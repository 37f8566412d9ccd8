/*
 * On the worker thread, flattens the given AudioCacheMap into a Parcel and writes its raw bytes to
 * the private file FILENAME, in the form AudioCacheLoader reads back. The reply echoes FILENAME so
 * the sender can match it.
 */
package zennolor.music.classic;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is handed to the app's private file FILENAME, as the map's parcelled
 * bytes, and answers SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("sampledev.music.classic.extra.AUDIO_CACHE");
		String result = "sampledev.music.classic.AudioCacheSaver.broadcast.ERROR";
		// A missing map, or an absent or empty name, skips the file entirely and answers ERROR.
		if (cache != null && fileName != null && fileName.length() > 0) {
			Parcel parcel = Parcel.obtain();
			try {
				cache.writeToParcel(parcel, 0);
				// MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
				FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
				try {
					out.write(parcel.marshall());
				} finally {
					out.close();
				}
				result = "sampledev.music.classic.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				parcel.recycle();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("sampledev.music.classic.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
