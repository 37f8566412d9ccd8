/*
 * load and save report through state rather than return values: moveTo steps from WAITING to
 * RUNNING, then to ENDED or FAILED, and refuses any step once CANCELLED is written. A load stores
 * the read playlist only if its move to ENDED succeeds, so a cancel that lands during the read
 * discards the result.
 */
package zennolor.music.classic;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Reads a playlist from, or writes one to, a file in the app's private storage. A manager may set
 * state to CANCELLED from the main thread while a load runs on its worker thread; the load then
 * ends with nothing loaded.
 */
public class PlaylistStorage {
	/**
	 * The field updater below requires a volatile field; managers in the package also write it
	 * directly.
	 */
	volatile CancelState state = CancelState.WAITING;
	private static final AtomicReferenceFieldUpdater<PlaylistStorage, CancelState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistStorage.class, CancelState.class, "state");

	/**
	 * When the file was last written, in milliseconds; the managers judge a playlist's age by it.
	 */
	long timestamp;

	private Playlist playlist;
	private volatile boolean saving;

	/**
	 * A storage that loads.
	 */
	public PlaylistStorage() {
		this(null);
	}

	/**
	 * A storage that saves the given playlist.
	 */
	public PlaylistStorage(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Throws FileNotFoundException for a missing file and IOException for unreadable bytes. A file
	 * that holds no playlist leaves the storage failed; a cancel leaves it cancelled. Neither
	 * throws, and neither loads anything.
	 */
	public void load(Context context, String name) throws IOException {
		if (!moveTo(CancelState.RUNNING))
			return;
		Object read;
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
			try {
				read = in.readObject();
			} finally {
				in.close();
			}
		} catch (ClassNotFoundException e) {
			read = null;
		} catch (IOException e) {
			// A missing or unreadable file moves the state to FAILED, unless a cancel came first,
			// and the exception still propagates.
			moveTo(CancelState.FAILED);
			throw e;
		}
		if (!(read instanceof Playlist)) {
			moveTo(CancelState.FAILED);
			return;
		}
		// Written before ENDED is attempted, so a load cancelled at this point still updates
		// timestamp.
		timestamp = context.getFileStreamPath(name).lastModified();
		if (moveTo(CancelState.ENDED))
			playlist = (Playlist) read;
	}

	/**
	 * Writes the playlist to the private file name, replacing any file there.
	 */
	public void save(Context context, String name) throws IOException {
		// saving is set before RUNNING, so isSaving holds as soon as the state reads running.
		// moveTo's result is ignored here, so a save writes even after a cancel.
		saving = true;
		moveTo(CancelState.RUNNING);
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					context.openFileOutput(name, Context.MODE_PRIVATE));
			try {
				out.writeObject(playlist);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			moveTo(CancelState.FAILED);
			throw e;
		}
		timestamp = context.getFileStreamPath(name).lastModified();
		moveTo(CancelState.ENDED);
	}

	public Playlist getPlaylist(Context context) {
		return playlist;
	}

	/**
	 * Changes state unless a cancel came first. The managers write state directly, so the change
	 * is a compare-and-set that a cancel written meanwhile makes fail.
	 */
	private boolean moveTo(CancelState next) {
		while (true) {
			CancelState current = state;
			// The loop repeats only when another thread changed the state between this read and
			// the compareAndSet; a CANCELLED written at any point ends it with false.
			if (current == CancelState.CANCELLED)
				return false;
			if (STATE.compareAndSet(this, current, next))
				return true;
		}
	}

	public boolean isCancelled() {
		return state == CancelState.CANCELLED;
	}

	public boolean hasFailed() {
		return state == CancelState.FAILED;
	}

	public boolean isPending() {
		return state == CancelState.WAITING;
	}

	public boolean isRunning() {
		return state == CancelState.RUNNING;
	}

	/**
	 * Tells the two kinds of running job apart through saving, which nothing resets.
	 */
	public boolean isLoading() {
		return isRunning() && !saving;
	}

	public boolean isSaving() {
		return isRunning() && saving;
	}
}
