/*
 * Each plain start adds its FROM_URI to waiting on the main thread, and IntentService then runs
 * the intents one by one on a single worker in arrival order. A CANCEL marks the URI in cancelled.
 * onHandleIntent drops a URI that was cancelled before its turn, and the copy loop checks
 * cancelled between chunks. waiting, fetching and cancelled are shared by both threads and touched
 * only under this lock.
 */
package zennolor.music.classic;

import android.app.IntentService;
import android.content.Intent;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time on the worker thread, and reports
 * DOWNLOADING, then DOWNLOADED, ERROR or CANCELLED. CANCEL is taken in onStartCommand on the main
 * thread, so it reaches the download under way as well as those still waiting.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "sampledev.music.classic.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "sampledev.music.classic.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "sampledev.music.classic.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "sampledev.music.classic.extra.TO_PATH";

	/**
	 * URIs queued or being fetched, and those of them that a CANCEL named; guarded by this.
	 */
	private final List<String> waiting = new ArrayList<String>();
	private final Set<String> cancelled = new HashSet<String>();
	private String fetching;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String fromFile = intent.getStringExtra(EXTRA_FROM_URI);
			synchronized (this) {
				if (ACTION_CANCEL.equals(intent.getAction())) {
					// A cancel for a URI that is neither waiting nor being fetched is dropped, so
					// it cannot cancel a later download of the same URI.
					if (fromFile != null && (fromFile.equals(fetching) || waiting.contains(fromFile)))
						cancelled.add(fromFile);
				} else {
					waiting.add(fromFile);
				}
			}
		}
		// CANCEL is still queued, so IntentService stops only once every start is handled.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL intents reach this method too, after onStartCommand has acted on them; any intent
		// that has an action is ignored here.
		if (intent == null || intent.getAction() != null)
			return;
		String fromFile = intent.getStringExtra(EXTRA_FROM_URI);
		synchronized (this) {
			// remove takes out one occurrence, so a URI queued twice stays waiting for its second
			// run.
			waiting.remove(fromFile);
			if (cancelled.remove(fromFile)) {
				sendBroadcast(result("CANCELLED", fromFile));
				return;
			}
			fetching = fromFile;
		}
		try {
			download(intent, fromFile);
		} finally {
			synchronized (this) {
				fetching = null;
				// Clears a cancel that came after the last chunk was read, so it does not carry
				// over to a later request for the same URI.
				cancelled.remove(fromFile);
			}
		}
	}

	private synchronized boolean isCancelled(String fromFile) {
		return cancelled.contains(fromFile);
	}

	/**
	 * A file already at TO_PATH is kept unless OVERWRITE; a reply whose type is unacceptable, a
	 * failure and a cancel leave no file behind.
	 */
	private void download(Intent intent, String fromFile) {
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		boolean autoplay = intent.getBooleanExtra("sampledev.music.classic.extra.AUTOPLAY", false);
		File target = new File(toPath);
		// Without OVERWRITE, an existing target counts as done: DOWNLOADED goes out with no
		// DOWNLOADING before it, and nothing is fetched.
		if (!intent.getBooleanExtra("sampledev.music.classic.extra.OVERWRITE", false) && target.exists()) {
			sendBroadcast(result("DOWNLOADED", fromFile).putExtra(EXTRA_TO_PATH, toPath)
					.putExtra("sampledev.music.classic.extra.AUTOPLAY", autoplay));
			return;
		}
		sendBroadcast(result("DOWNLOADING", fromFile).putExtra(EXTRA_TO_PATH, toPath));
		InputStream in = null;
		OutputStream out = null;
		try {
			// Accept must be set before getInputStream opens the connection; URLConnection refuses
			// request properties after that.
			URLConnection connection = new URL(fromFile).openConnection();
			String accept = intent.getStringExtra("sampledev.music.classic.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			in = connection.getInputStream();
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(
					"sampledev.music.classic.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the lowercased media type before any parameters is compared: text/html;
			// charset=utf-8 matches an entry text/html. The check runs before the target is
			// opened, so a refused reply writes nothing to disk.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable MIME type: " + type);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Checked only after a read returns data, so a cancel takes effect at the next
				// chunk, and that chunk is discarded.
				if (isCancelled(fromFile)) {
					close(in, out);
					target.delete();
					sendBroadcast(result("CANCELLED", fromFile));
					return;
				}
				out.write(buffer, 0, count);
			}
			close(in, out);
			sendBroadcast(result("DOWNLOADED", fromFile).putExtra(EXTRA_TO_PATH, toPath)
					.putExtra("sampledev.music.classic.extra.AUTOPLAY", autoplay));
		} catch (IOException e) {
			close(in, out);
			// out is still null when the failure came before the target was opened, and then a
			// file already at toPath is left in place.
			if (out != null)
				target.delete();
			sendBroadcast(result("ERROR", fromFile)
					.putExtra("sampledev.music.classic.extra.ERROR_MESSAGE", e.toString()));
		}
	}

	/**
	 * Close failures are only logged, so closing one stream never skips the other or changes the
	 * broadcast outcome.
	 */
	private static void close(Closeable... streams) {
		for (Closeable stream : streams) {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static Intent result(String name, String fromFile) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromFile);
		return intent;
	}
}
