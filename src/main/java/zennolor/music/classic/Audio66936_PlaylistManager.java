/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * picking the job by intent action and announcing each result by broadcast. Each status change
 * passes through setStatus, which keeps it in the status field for broadcast extras and persists
 * it to private shared preferences. The static getStatus and is… helpers read it back from there.
 * The static currentPlaylist carries the last successfully loaded or expanded playlist from one
 * request to the next. A cancel is acted on in onStartCommand on the main thread, which flags the
 * running storage or expander and stops the service.
 */
package zennolor.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests are handled in arrival order on a single worker thread, so a save sent after an expand
 * sees the expanded currentPlaylist.
 */
public class Audio66936_PlaylistManager extends IntentService {

    /**
     * Preferences file holding only the "STATUS" entry; setStatus writes it and getStatus reads
     * it.
     */
    private static final String K_PREFS_NAME = "exampledev.music.classic.Audio66936.PlaylistManager";

    /**
     * Actions handled in onHandleIntent; CANCEL does its work in onStartCommand.
     */
    private static final String K_PLAYLIST_LOAD_ACTION = "exampledev.music.classic.Audio66936.PlaylistManager.action.LOAD";
    private static final String K_PLAYLIST_EXPAND_ACTION = "exampledev.music.classic.Audio66936.PlaylistManager.action.EXPAND";
    private static final String K_PLAYLIST_SAVE_ACTION = "exampledev.music.classic.Audio66936.PlaylistManager.action.SAVE";
    private static final String K_PLAYLIST_CANCEL_ACTION = "exampledev.music.classic.Audio66936.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcasts, each with CATEGORY_DEFAULT; ERROR and NOT_LOADED include the status
     * name under K_STATUS.
     */
    private static final String K_PLAYLIST_MANAGER_LOADED_BROADCAST = "exampledev.music.classic.Audio66936.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String K_PLAYLIST_MANAGER_NOT_LOADED_BROADCAST = "exampledev.music.classic.Audio66936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String K_PLAYLIST_MANAGER_EXPANDED_BROADCAST = "exampledev.music.classic.Audio66936.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String K_PLAYLIST_MANAGER_SAVED_BROADCAST = "exampledev.music.classic.Audio66936.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String K_PLAYLIST_MANAGER_ERROR_BROADCAST = "exampledev.music.classic.Audio66936.PlaylistManager.broadcast.ERROR";

    /**
     * Keys read from request intents (filename, max age, resource ids, save flag) and written into
     * result broadcasts (filename, status, playlist id).
     */
    private static final String K_FILENAME = "exampledev.music.classic.PlaylistManager.extra.FILENAME";
    private static final String K_MAX_AGE_MILLISECS = "exampledev.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String K_STATUS = "exampledev.music.classic.PlaylistManager.extra.STATUS";
    private static final String K_PLAYLIST_ID = "exampledev.music.classic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String K_FILES_RES_ID = "exampledev.music.classic.PlaylistManager.extra.FILES_RES_ID";
    private static final String K_TITLES_RES_ID = "exampledev.music.classic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String K_DESCRIPTIONS_RES_ID = "exampledev.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String K_TRACK_TYPES_RES_ID = "exampledev.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String K_SAVE_AFTER_EXPANDING = "exampledev.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long K_DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Shared by all instances and outlives each one; it changes only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile since the main thread reads these in onStartCommand and onDestroy while the worker
     * thread assigns them.
     */
    private volatile PlaylistExpander expander; 
    private volatile PlaylistStorage playlistStore;
    /**
     * Last value passed to setStatus; broadcasts take their status extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never reset in this class, so each later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio66936_PlaylistManager() {
        super("Audio66936_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives other components the persisted status, or UNKNOWN before the first write. The key only
     * ever holds an enum name written by setStatus, so valueOf turns it back into that constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Get any stored preferences
        SharedPreferences preferences = context.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String key = "STATUS";
            if (preferences.contains(key)) {
                result = PlaylistStatus.valueOf(preferences.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is included because an expand with the save flag set continues into savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @see IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * @see IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // If playlistStore is active then flag it for cancellation
        if ((status != PlaylistStatus.SAVING)
            && (playlistStore != null)
            && (playlistStore.isPending() || playlistStore.isRunning())) {

            // Skipped while status is SAVING, so destroying the service does not mark a running
            // save as cancelled.
            playlistStore.state = CancelState.CANCELLED;
        }

        // If expander is active then flag it for cancellation
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // With a null intent no status is written and nothing is broadcast.
        if (intent != null) {

            final String action = intent.getAction();

            if (K_PLAYLIST_LOAD_ACTION.equals(action)) {
                // Persisted before the filename check, so getStatus shows LOADING for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(K_FILENAME);
                // The limit defaults to one day (86,400,000 ms); zero or less disables the age
                // test in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(K_MAX_AGE_MILLISECS, K_DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // This test runs before the null check, so a loaded playlist is discarded if a
                    // CANCEL came in meanwhile. An expander cancelled during an earlier expand in
                    // this instance also counts.
                    if (cancelled
                        || ((playlistStore != null) && playlistStore.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(K_PLAYLIST_MANAGER_LOADED_BROADCAST);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio66936_PlaylistManager.setCurrentPlaylist(playlist);
                            loaded.putExtra(K_FILENAME, filename);
                            sendBroadcast(loaded);
                        }
                    } else {
                        // The status extra carries the reason set by loadPlaylist, for example
                        // STALE for an outdated file or NOT_FOUND for a missing one.
                        Intent not_loaded = new Intent();
                        not_loaded.setAction(K_PLAYLIST_MANAGER_NOT_LOADED_BROADCAST);
                        not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        not_loaded.putExtra(K_STATUS, status.name());
                        not_loaded.putExtra(K_FILENAME, filename);
                        sendBroadcast(not_loaded);
                    }
                }
            } else if (K_PLAYLIST_EXPAND_ACTION.equals(action)) {
                // Needs a current playlist from an earlier load or expand; without one the status
                // is ERROR_EXPANDING, and the error broadcast holds only the status.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Audio66936_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Saved first so the error broadcasts further down still carry the id after
                    // the local variable is rebuilt or nulled.
                    String old_playlist_id = playlist.getId();
                    // Missing extras give 0; the ids refer to string-array resources for files,
                    // titles, descriptions and track types.
                    int filesResId = intent.getIntExtra(K_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(K_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(K_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(K_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(K_FILENAME);
                    // The flag must be set and the filename must not be empty. A null filename
                    // still passes here and then ends in ERROR_SAVING in savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(K_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL seen here ends the request before any resource is read and leaves
                    // the current playlist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Held in the field so onStartCommand and onDestroy can cancel it
                            // during the build.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The rebuilt playlist keeps the id and name given to the
                                // constructor, and the chain copies description, category, created
                                // and modified before appending the tracks from the four arrays.
                                playlist = expander
                                    .withDescription(playlist.getDescription())
                                    .withCategory(playlist.getCategory())
                                    .with(playlist.getCreated())
                                    .with(playlist.getModified())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancelled expander wins over a built playlist: the result is
                    // CANCELLED_EXPANDING, and currentPlaylist is left untouched.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist_id);
                    } else if (playlist != null) {
                        // EXPANDED is persisted before the playlist is swapped in and its id
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(K_PLAYLIST_MANAGER_EXPANDED_BROADCAST);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio66936_PlaylistManager.setCurrentPlaylist(playlist);
                            expanded.putExtra(K_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(expanded);
                        }

                        // Runs after the EXPANDED broadcast in the same worker call, so receivers
                        // get that before SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, old_playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (K_PLAYLIST_SAVE_ACTION.equals(action)) {
                // Saves the current playlist; with none, or with no filename, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(K_FILENAME);

                Playlist playlist = Audio66936_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (K_PLAYLIST_CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread as each intent arrives, ahead of the worker queue, so a cancel
        // can reach a job that is already running.
        if (intent != null) {
            final String action = intent.getAction();

            if (K_PLAYLIST_CANCEL_ACTION.equals(action)) {
                // Volatile, so the worker sees it at its next check in onHandleIntent.
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = CancelState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop this Service
                stopSelf();
            }
        }
        // Passing the cancel intent on queues it as well; onHandleIntent later receives it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // A field rather than a local so a cancel or onDestroy can flag this load while it is
        // running.
        playlistStore = new PlaylistStorage();
        if (playlistStore != null) {
            try {
                // Read before loading, so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();

                // Will generate a FileNotFoundException if there is no such file
                playlistStore.load(this, filename);
                // A cancelled store leaves the status at LOADING; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // Don't process result
                    result = null;
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Under the one-day default, a file stamped 30 hours ago gives age 108,000,000
                    // ms, which is over 86,400,000, so it is STALE; a timestamp in the future
                    // gives a negative age, also STALE.
                    long age = now - playlistStore.timestamp;
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        // Loaded file but it is too old or is set to a future date
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        // Got a valid playlist
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file means NOT_FOUND and a null result, which onHandleIntent sends as
                // NOT_LOADED rather than ERROR.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Stays true unless save returns, so a null playlist, a null or empty filename and an
        // IOException all end in ERROR_SAVING.
        boolean saveError = true;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Needed because the expand path arrives here with the status at EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so cancel and onDestroy now see this save's store instead of an
            // earlier load's.
            playlistStore = new PlaylistStorage(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    saveError = false;
                    // SAVED is persisted first; the broadcast that follows carries only the
                    // filename.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast a result message
                    Intent saved = new Intent();
                    saved.setAction(K_PLAYLIST_MANAGER_SAVED_BROADCAST);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(K_FILENAME, filename);
                    sendBroadcast(saved);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Called only on the worker thread, so the synchronous commit() blocks that thread alone, and
     * getStatus returns the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // Update instance variable
        this.status = status;

        // Store this in shared preferences
        SharedPreferences preferences = getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                final String key = "STATUS";
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Uses this.status, so callers set the status first; filename and playlist id are added only
     * when non-null, so either, both or neither may be present.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent error = new Intent();
        error.setAction(K_PLAYLIST_MANAGER_ERROR_BROADCAST);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(K_STATUS, status.name());

        if (filename != null) {

            error.putExtra(K_FILENAME, filename);
        }

        if (playlist_id != null) {

            error.putExtra(K_PLAYLIST_ID, playlist_id);
        }

        // Broadcast a result message
        sendBroadcast(error);
    }

}
