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
public class Audio66822_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives each service instance, which ends when its queue empties.
     * Package code reads and replaces it through getCurrentPlaylist and setCurrentPlaylist without
     * synchronization.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both threads touch these fields.
     */
    private volatile PlaylistStorage storage;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so once set, every later LOAD or EXPAND
     * this instance handles reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio66822_PlaylistManager() {
        super("Audio66822_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status last persisted by setStatus. The preferences file name contains Audio66822,
     * so statuses written by other PlaylistManager classes are not seen. Returns UNKNOWN when
     * nothing was stored. A stored string that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper
                .getSharedPreferences(
                        "zennolor.music.classic.Audio66822.PlaylistManager",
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
     * Returns the stored playlist only when it loads without cancel or failure and is young
     * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A failure
     * that throws nothing also gives ERROR_LOADING; on cancel the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        storage = new PlaylistStorage();
        if (storage != null) {
            // The FileNotFoundException handler must stay ahead of the IOException one, since a
            // subclass catch after its superclass does not compile.
            try {
                // The time is taken before the load, so age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // A maxAge of zero or less turns the age check off. A timestamp later than now
                    // gives a negative age and counts as stale. Example: with maxAge 86,400,000, a
                    // file saved 90,000,000 ms ago is STALE.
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
     * The field is written first so that broadcastError, which reads it, carries the new status.
     * commit() writes synchronously, so readStatus elsewhere sees the value once this returns. Its
     * boolean result is ignored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save status in a SharedPreference. So that other components of the
        // application can always know the status of the PlaylistManager.
        SharedPreferences sharedPrefs = getSharedPreferences(
                "zennolor.music.classic.Audio66822.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, reports ERROR_SAVING without touching storage.
     * Status is set before each broadcast because broadcastError copies it into the STATUS extra.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing storage makes a later CANCEL or onDestroy act on this save rather than an
        // earlier load.
        storage = new PlaylistStorage(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastSuccess = new Intent();
                broadcastSuccess.setAction(
                        "zennolor.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * STATUS is always attached from the current field. FILENAME and PLAYLIST_ID are added only
     * when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(
                "zennolor.music.classic.Audio66822.PlaylistManager.broadcast.ERROR");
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
     * While status is SAVING the storage is left alone. The expander is cancelled whatever the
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
     * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap
     * within an instance. Only CANCEL, seen first in onStartCommand, acts while another intent
     * runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("zennolor.music.classic.Audio66822.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // LOADING is set before the extras are checked, so isLoadingOrExpanding is true
                // for the whole request.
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
                    // A MAX_AGE_MILLISECS of zero or less accepts a saved file of any age. The
                    // default is 86,400,000 ms.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals overrides the load result, even a fully read
                    // playlist. currentPlaylist is then left unchanged.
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
                                        .setAction("zennolor.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sendBroadcast so a receiver calling
                                // getCurrentPlaylist sees the new playlist. FRESH was already set
                                // inside loadPlaylist.
                                currentPlaylist = playlist;
                                broadcastSuccess.putExtra(
                                        "zennolor.music.classic.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastSuccess);
                            }
                        } else {
                            // Playlist could not be loaded. Broadcast an error.

                            Intent broadcastError = new Intent();
                            broadcastError
                                    .setAction("zennolor.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS is NOT_FOUND, STALE or ERROR_LOADING here, also when
                            // storage reported failure without throwing.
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
            } else if ("zennolor.music.classic.Audio66822.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // EXPANDING is set even when there is nothing to expand, and is then replaced by
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // The action is EXPAND so expand the currently loaded
                // playlist.
                Playlist p = currentPlaylist;
                // p is a snapshot, so a setCurrentPlaylist call during expansion does not change
                // what gets expanded.
                if (p != null) {
                    final String playlistId = p.getId();
                    // Each resource id defaults to 0 when its extra is absent. 0 names no
                    // resource, so getStringArray would throw Resources.NotFoundException.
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
                    // Only an empty filename suppresses the save flag. An absent filename still
                    // lets it be read, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpansion = intent
                                .getBooleanExtra(
                                        "zennolor.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL already received by this instance skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.getId());
                        return;
                    } else {
                        if (p != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before building so that onStartCommand can
                                // cancel it while build runs.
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
                    // Checked after build, so a CANCEL arriving during build discards the result
                    // even when it is non-null.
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
                                        .setAction("zennolor.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting so receivers read the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcastSuccess.putExtra(
                                        "zennolor.music.classic.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.getId());
                                sendBroadcast(broadcastSuccess);
                            }

                            // Now that the playlist has been expanded, check
                            // if it needs to be saved.
                            if (saveAfterExpansion) {
                                // Saving follows the EXPANDED broadcast. Status moves on to
                                // SAVING, then to SAVED or ERROR_SAVING, each with its own
                                // broadcast.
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
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast that an error occurred while expanding
                    // the playlist.
                    broadcastError(null, null);
                }
            } else if ("zennolor.music.classic.Audio66822.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // A null currentPlaylist or an absent filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME"));
            } else if ("zennolor.music.classic.Audio66822.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Nothing to do here: cancellation is handled in
                // onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if the service has been asked to cancel Playlist loading
        // or expansion.
        if (intent != null) {
            final String action = intent.getAction();
            if ("zennolor.music.classic.Audio66822.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // The flag covers work not yet started. The storage and expander calls cover work
                // already in progress.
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
        // super queues the intent, so CANCEL also reaches onHandleIntent later, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
