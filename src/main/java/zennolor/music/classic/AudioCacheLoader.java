/*
 * Runs on IntentService's worker thread. It reads the whole private file named by FILENAME into
 * memory, rebuilds an AudioCacheMap from those bytes through a Parcel, and broadcasts LOADED with
 * the map under AUDIO_CACHE, or ERROR. Either reply carries FILENAME back, so the receiver can
 * tell which load answered.
 */
package zennolor.music.classic;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads back a cache map that AudioCacheSaver wrote to the private file FILENAME and answers
 * LOADED with the map, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
		// Starts as ERROR and becomes LOADED only after the map is fully rebuilt, so any exception
		// on the way leaves the error answer.
		Intent broadcast = new Intent("sampledev.music.classic.AudioCacheLoader.broadcast.ERROR");
		Parcel parcel = Parcel.obtain();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			FileInputStream in = openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					bytes.write(buffer, 0, count);
			} finally {
				in.close();
			}
			parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
			// unmarshall leaves the data position at the end of the bytes; without rewinding,
			// createFromParcel would find nothing to read.
			parcel.setDataPosition(0);
			AudioCacheMap cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			broadcast.setAction("sampledev.music.classic.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra("sampledev.music.classic.extra.AUDIO_CACHE", cache);
		} catch (IOException | RuntimeException e) {
			// A missing file, or bytes that are no parcelled map, end in ERROR.
			e.printStackTrace();
		} finally {
			parcel.recycle();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("sampledev.music.classic.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
