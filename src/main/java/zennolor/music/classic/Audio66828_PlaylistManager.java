package zennolor.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 * <p>
 * <p>
 * 4 Actions: <br/>
 * Action CANCEL === Cancel the on-going playlist-expansion or
 * playlist-loading task. <br/>
 * Action SAVE <br/>
 * Action LOAD <br/>
 * Action EXPAND <br/>
 * <p>
 * <p>
 * If any error occurs, then the status becomes one of ERROR_LOADING, ERROR_EXPANDING,
 * ERROR_SAVING. <br/>
 * <p>
 * If the task is cancelled, then the status becomes one of CANCELLED_LOADING,
 * CANCELLED_EXPANDING. <br/>
 * <p>
 * If the task is successful, then the status becomes one of FRESH, EXPANDED, SAVED.
 */
public class Audio66828_PlaylistManager extends IntentService {

    /**
     * Static so the playlist survives after this instance stops. Package code reads and replaces
     * it through the static accessors without synchronization.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent) both read and write these fields.
     */
    private volatile PlaylistStorage storage;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing here clears it, so later LOAD or EXPAND requests
     * on this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio66828_PlaylistManager() {
        super("Audio66828_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus from a preferences file whose name contains
     * Audio66828, separate from other PlaylistManager classes. Returns UNKNOWN if no status was
     * ever stored. An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper
                .getSharedPreferences(
                        "zennolor.music.classic.Audio66828.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(
            android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(
            android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns a playlist only if the load was neither cancelled nor failed and the data is within
     * maxAge. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING. A failure
     * that throws nothing also gives ERROR_LOADING; on cancel the status is left untouched.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        storage = new PlaylistStorage();
        if (storage != null) {
            // The FileNotFoundException handler must precede the IOException one, since catching a
            // subclass after its superclass does not compile.
            try {
                // The clock is read before loading, so the time spent reading does not count
                // toward age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // A maxAge of 0 or below disables staleness. A timestamp in the future gives a
                    // negative age, which counts as stale. Example: maxAge 86,400,000 against a
                    // file 90,000,000 ms old gives STALE.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        loadedPlaylist = storage.getPlaylist(this);

                        // The playlist is probably loaded correctly. However,
                        // it may be unexpanded, but that's an entirely different
                        // issue.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Playlist too old => STALE
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // No saved playlist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * The field is updated first because broadcastError reads it. commit() is synchronous, so
     * readStatus in other components sees the value when this returns. Its result is ignored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save status in a SharedPreference. So that other components of the
        // application can always know the status of the PlaylistManager.
        SharedPreferences sharedPrefs = getSharedPreferences(
                "zennolor.music.classic.Audio66828.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING before any storage is
     * created. setStatus always precedes broadcastError, which copies the status into the STATUS
     * extra.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing storage makes CANCEL and onDestroy target this save instead of any earlier
        // load.
        storage = new PlaylistStorage(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastSuccess = new Intent();
                broadcastSuccess.setAction(
                        "zennolor.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastSuccess.putExtra(
                        "zennolor.music.classic.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastSuccess);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * STATUS is always present. FILENAME and PLAYLIST_ID appear only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(
                "zennolor.music.classic.Audio66828.PlaylistManager.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(
                "zennolor.music.classic.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastError.putExtra(
                    "zennolor.music.classic.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            broadcastError.putExtra(
                    "zennolor.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastError);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Storage is not cancelled while status is SAVING. The expander is cancelled regardless of
     * status.
     */
    @Override
    public void onDestroy() {
        // Stop any work that may still be running for this service.
        if (status != PlaylistStatus.SAVING) {
            // If this service instance was saving the Playlist just
            // before being destroyed, then let the save go on.
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                // Cancel the storage operations.
                storage.state = CancelState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }


        super.onDestroy();
    }

    /**
     * Intents are handled one at a time on the worker thread, so LOAD, EXPAND and SAVE never run
     * concurrently in one instance. CANCEL acts earlier, in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("zennolor.music.classic.Audio66828.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // Set before the extras are validated, so isLoadingOrExpanding is true throughout
                // the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME");

                // Get how old the saved playlist can be before it is considered
                // stale. By default, maxAge is one day.
                final long maxAge = intent.getLongExtra(
                        "zennolor.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS
                );
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A MAX_AGE_MILLISECS of 0 or less accepts any age. Absent, it is 86,400,000
                    // ms.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel signal overrides the load result, even a complete playlist, and
                    // currentPlaylist stays unchanged.
                    if (cancelled
                            || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Broadcast that loading has been cancelled.
                        broadcastError(filename, null);
                    } else {
                        // If playlist loaded, then broadcast a success.
                        // If playlist not loaded, broadcast an error.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastSuccess = new Intent();
                                broadcastSuccess
                                        .setAction("zennolor.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sendBroadcast so receivers calling
                                // getCurrentPlaylist get the loaded playlist. FRESH was set in
                                // loadPlaylist.
                                currentPlaylist = playlist;
                                broadcastSuccess.putExtra(
                                        "zennolor.music.classic.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastSuccess);
                            }
                        } else {
                            // Playlist could not be loaded. Broadcast an error.

                            Intent broadcastError = new Intent();
                            broadcastError
                                    .setAction("zennolor.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS carries NOT_FOUND, STALE or ERROR_LOADING, the last also if
                            // storage failed without throwing.
                            broadcastError.putExtra(
                                    "zennolor.music.classic.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastError.putExtra(
                                    "zennolor.music.classic.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastError);
                        }
                    }
                }
            } else if ("zennolor.music.classic.Audio66828.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // Set even without a current playlist, in which case ERROR_EXPANDING replaces it
                // below.
                setStatus(PlaylistStatus.EXPANDING);
                // The action is EXPAND so expand the currently loaded
                // playlist.
                Playlist p = currentPlaylist;
                // p is a snapshot of currentPlaylist, so a concurrent setCurrentPlaylist does not
                // change the playlist being expanded.
                if (p != null) {
                    final String playlistId = p.getId();
                    // Absent extras give id 0, which names no resource, so getStringArray would
                    // throw Resources.NotFoundException.
                    final int files_res_id = intent
                            .getIntExtra(
                                    "zennolor.music.classic.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titles_res_id = intent
                            .getIntExtra(
                                    "zennolor.music.classic.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptions_res_id = intent
                            .getIntExtra(
                                    "zennolor.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int tracktypes_res_id = intent
                            .getIntExtra(
                                    "zennolor.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filename = intent
                            .getStringExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpansion = false;
                    // Only an empty filename suppresses the save flag. With an absent filename,
                    // savePlaylist later reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpansion = intent
                                .getBooleanExtra(
                                        "zennolor.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL already received by this instance skips the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.getId());
                        return;
                    } else {
                        if (p != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field before building so onStartCommand can cancel
                                // it mid-build.
                                expander = new PlaylistExpander(p.getId(),
                                        p.getName());
                                if (expander != null) {
                                    String[] files = resources
                                            .getStringArray(files_res_id);
                                    String[] titles = resources
                                            .getStringArray(titles_res_id);
                                    String[] descriptions = resources
                                            .getStringArray(descriptions_res_id);
                                    String[] trackTypes = resources
                                            .getStringArray(tracktypes_res_id);
                                    expandedPlaylist = expander.withTracks(p.getTracks()).setOptions(p.getOptions()).with(p.getOrder())
                                            .setOptions(p.getOptions())
                                            .addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after build, so a CANCEL during build discards even a non-null
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        // Expansion has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Now broadcast the fact that the playlist was
                            // expanded correctly.
                            if (expandedPlaylist != null) {
                                Intent broadcastSuccess = new Intent();
                                broadcastSuccess
                                        .setAction("zennolor.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers read the expanded
                                // playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcastSuccess.putExtra(
                                        "zennolor.music.classic.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.getId());
                                sendBroadcast(broadcastSuccess);
                            }

                            // Now that the playlist has been expanded, check
                            // if it needs to be saved.
                            if (saveAfterExpansion) {
                                // Status then moves from EXPANDED to SAVING and on to SAVED or
                                // ERROR_SAVING, with a broadcast for each outcome.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            // Broadcast that an error occurred while expanding
                            // the playlist.
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast that an error occurred while expanding
                    // the playlist.
                    broadcastError(null, null);
                }
            } else if ("zennolor.music.classic.Audio66828.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // savePlaylist reports ERROR_SAVING if currentPlaylist is null or the filename is
                // absent or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME"));
            } else if ("zennolor.music.classic.Audio66828.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Nothing to do here: cancellation is handled in
                // onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches work already running
     * on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if the service has been asked to cancel Playlist loading
        // or expansion.
        if (intent != null) {
            final String action = intent.getAction();
            if ("zennolor.music.classic.Audio66828.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // The flag stops work not yet started. The storage and expander calls stop work in
                // progress.
                cancelled = true;
                if (storage != null) {
                    storage.state = CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Now that the storage and expansion operations have been
                // cancelled, stop self.
                stopSelf();
            }
        }
        // super queues the intent, so CANCEL also arrives at onHandleIntent, where it is a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
