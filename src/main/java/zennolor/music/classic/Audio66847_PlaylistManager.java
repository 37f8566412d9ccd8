/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. LOAD reads a stored playlist through PlaylistStorage,
 * rejects it if it is older than a maximum age, and puts it in a static field. EXPAND builds a
 * larger playlist from that field plus four string-array resources through PlaylistExpander,
 * replaces the field and may save the result; SAVE writes the field to a file. Each state change
 * is kept in private SharedPreferences so static helpers can report progress to other components.
 * CANCEL is caught on the main thread in onStartCommand, which flags the worker and cancels the
 * live storage or expander.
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

public class Audio66847_PlaylistManager extends IntentService {

    public Audio66847_PlaylistManager() {
        super("Audio66847_PlaylistManager");
    }

    /**
     * Shared by every instance and by callers through getPlaylist and setPlaylist. LOAD and EXPAND
     * replace it, and EXPAND and SAVE read it, so SAVE writes whatever the last load, expansion or
     * setPlaylist left here.
     */
    private static Playlist playlist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the PlaylistStorage of the latest load or save so CANCEL or onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile PlaylistStorage file;
    private volatile PlaylistExpander expander;

    /**
     * In-memory copy of the last value given to setStatus; broadcasts take their STATUS extra from
     * here, and onDestroy reads it to let a save finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns the playlist only when the load completed and its timestamp is within maxAge; every
     * other path returns null after recording NOT_FOUND, STALE or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;
        this.file = new PlaylistStorage();
        if (this.file != null) {
            try {
                // Taken before the load, so time spent reading does not add to the computed age.
                long now = System.currentTimeMillis();
                this.file.load(this, file);
                // On cancel no status is set, so it stays LOADING from the caller; a failure sets
                // ERROR_LOADING. Either way null is returned.
                if (this.file.isCancelled() || this.file.hasFailed()) {
                    // Cancelled or error
                    if (this.file.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - this.file.timestamp;
                    // A maxAge of zero or less turns the check off, and a timestamp in the future
                    // counts as stale. With the default of one day (86,400,000 ms), a file stamped
                    // 25 hours ago has an age of 90,000,000, which is over the limit and gives
                    // STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.file.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report a missing file apart from other read failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets any component with a context read the persisted status without binding to the service;
     * it gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("zennolor.music.classic.Audio66847.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setPlaylist(Playlist mostRecentPlaylist) {
        playlist = mostRecentPlaylist;
    }

    /**
     * A null playlist or a null or empty name, like an IOException during the write, ends in
     * ERROR_SAVING and an ERROR broadcast carrying the name; success broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if (playlist == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.file = new PlaylistStorage(playlist);
            if (this.file != null) {
                try {
                    this.file.save(this, file);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("zennolor.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME", file);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(file, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call made right afterwards
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences("zennolor.music.classic.Audio66847.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field, so callers set the failure status first; the
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction("zennolor.music.classic.Audio66847.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zennolor.music.classic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("zennolor.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load and any active
        // expansion are cancelled.
        if (status != PlaylistStatus.SAVING && file != null && (file.isPending() || file.isRunning())) {
            file.state = CancelState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("zennolor.music.classic.Audio66847.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is one day; a caller can pass 0 or less to
                // accept a file of any age.
                long max_age = intent.getLongExtra("zennolor.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                } else {
                    Playlist playlist = loadPlaylist(file, max_age);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (this.file != null && this.file.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction("zennolor.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so a receiver that
                            // calls getPlaylist on PLAYLIST_LOADED finds the new playlist.
                            Audio66847_PlaylistManager.playlist = playlist;
                            reply.putExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME", file);
                            sendBroadcast(reply);
                        }
                    } else {
                        Intent reply = new Intent();
                        reply.setAction("zennolor.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        reply.putExtra("zennolor.music.classic.PlaylistManager.extra.STATUS", status.name());
                        reply.putExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME", file);
                        sendBroadcast(reply);
                    }
                }
            } else if ("zennolor.music.classic.Audio66847.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the expansion uses one base even if setPlaylist replaces
                // the field meanwhile.
                Playlist base = playlist;
                if (base != null) {
                    String playlist_id = base.getId();
                    // A missing extra gives id 0, and getStringArray throws
                    // Resources.NotFoundException for an id without an array, so callers must send
                    // all four ids.
                    int files_res_id = intent.getIntExtra("zennolor.music.classic.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("zennolor.music.classic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra("zennolor.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_res_id = intent.getIntExtra("zennolor.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String file = intent.getStringExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME");
                    boolean save_after_expanding = false;
                    // An empty name turns the save off; a missing name still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    if (!"".equals(file)) {
                        save_after_expanding = intent.getBooleanExtra("zennolor.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expanded = null;
                    // A CANCEL that arrived before this intent stops the work before any resource
                    // is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.getId());
                        return;
                    } else if (base != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(base.getId(), base.getName());
                            if (expander != null) {
                                // The new playlist takes the base's id, name, tracks, creation
                                // time, description and cover, then addTracks receives the four
                                // arrays read here.
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                expanded = expander
                                        .withTracks(base.getTracks())
                                        .setCreated(base.getCreated())
                                        .withDescription(base.getDescription())
                                        .setCover(base.getCover())
                                        .addTracks(files, titles, descriptions, track_types)
                                        .build();
                            }
                        }
                    }
                    // An expander cancelled during build takes precedence over any result it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent reply = new Intent();
                            reply.setAction("zennolor.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers of PLAYLIST_EXPANDED read the expanded playlist through
                            // getPlaylist, and a later SAVE writes it.
                            Audio66847_PlaylistManager.playlist = expanded;
                            reply.putExtra("zennolor.music.classic.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                            sendBroadcast(reply);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(expanded, file);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // No base playlist was loaded or set, so the ERROR broadcast carries neither a
                    // file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("zennolor.music.classic.Audio66847.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String file = intent.getStringExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, file);
            } else if ("zennolor.music.classic.Audio66847.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent would only see it
            // after the current job ended.
            if ("zennolor.music.classic.Audio66847.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (file != null) {
                    file.state = CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
