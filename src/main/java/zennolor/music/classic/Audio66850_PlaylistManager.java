/*
 * Handles playlist loading, expansion and saving as queued intents on one IntentService worker
 * thread, answering each with a broadcast whose action uses this service's own prefix. LOAD reads
 * a file through PlaylistStorage, refuses it if it is older than a maximum age, and stores the
 * result in a static field. EXPAND uses that field as the base for PlaylistExpander, adds tracks
 * from four string-array resources, replaces the field and can save it; SAVE writes the field out.
 * Status goes to this service's own SharedPreferences file, which the static query helpers read.
 * CANCEL is intercepted in onStartCommand on the main thread.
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

public class Audio66850_PlaylistManager extends IntentService {

    public Audio66850_PlaylistManager() {
        super("Audio66850_PlaylistManager");
    }

    /**
     * Written by onStartCommand on the main thread and read by the worker, hence volatile; it is
     * never cleared, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * The storage object of the current or last load or save, kept so CANCEL and onDestroy can set
     * its state to CANCELLED.
     */
    private volatile PlaylistStorage file;
    private volatile PlaylistExpander expander;
    /**
     * Static and shared with callers via getPlaylist and setPlaylist; LOAD and EXPAND overwrite
     * it, and EXPAND and SAVE use it as input.
     */
    private static Playlist playlist;

    /**
     * Mirrors the last persisted status; broadcasts copy it into their STATUS extra, and onDestroy
     * checks it so a save is not interrupted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Produces a playlist only if the load neither failed nor was cancelled and the file is young
     * enough; otherwise null, with NOT_FOUND, STALE or ERROR_LOADING recorded.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;
        this.file = new PlaylistStorage();
        if (this.file != null) {
            try {
                // Read before loading so the duration of the load does not count toward the age.
                long now = System.currentTimeMillis();
                this.file.load(this, file);
                // Cancel sets no status, leaving LOADING from the caller; failure sets
                // ERROR_LOADING. Both return null.
                if (this.file.isCancelled() || this.file.hasFailed()) {
                    // Cancelled or error
                    if (this.file.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - this.file.timestamp;
                    // A maxAge of 0 or less skips the check, and a negative age (timestamp in the
                    // future) is treated as stale. With maxAge 3,600,000 (one hour), a file 30
                    // minutes old has an age of 1,800,000 and is accepted as FRESH.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.file.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file gives NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so other components can check progress with just a context; absent a stored value it
     * answers UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("zennolor.music.classic.Audio66850.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                // A stored string that names no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setPlaylist(Playlist mostRecentPlaylist) {
        playlist = mostRecentPlaylist;
    }

    /**
     * On success it ends in SAVED plus a PLAYLIST_SAVED broadcast with the name; a null playlist,
     * a null or empty name, or an IOException instead ends in ERROR_SAVING plus an ERROR
     * broadcast.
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
                    intent.setAction("zennolor.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * commit blocks until the value is written, so readStatus elsewhere sees it as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences("zennolor.music.classic.Audio66850.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so the matching error status must be set
     * before calling; the optional extras appear only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction("zennolor.music.classic.Audio66850.PlaylistManager.broadcast.ERROR");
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
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // On destroy, loads and expansions still pending or running are cancelled, but a save in
        // progress is not touched.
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
            if ("zennolor.music.classic.Audio66850.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME");
                // The default limit is one day; sending 0 or a negative value accepts a file of
                // any age.
                long max_age = intent.getLongExtra("zennolor.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                } else {
                    Playlist playlist = loadPlaylist(file, max_age);
                    // Any cancellation outranks the result, so the reply is CANCELLED_LOADING even
                    // if loading returned a playlist.
                    if (cancelled || (this.file != null && this.file.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction("zennolor.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before broadcasting so a PLAYLIST_LOADED receiver gets the
                            // new playlist from getPlaylist.
                            Audio66850_PlaylistManager.playlist = playlist;
                            reply.putExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME", file);
                            sendBroadcast(reply);
                        }
                    } else {
                        Intent reply = new Intent();
                        reply.setAction("zennolor.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        reply.putExtra("zennolor.music.classic.PlaylistManager.extra.STATUS", status.name());
                        reply.putExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME", file);
                        sendBroadcast(reply);
                    }
                }
            } else if ("zennolor.music.classic.Audio66850.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so a concurrent setPlaylist cannot change the base during
                // expansion.
                Playlist base = playlist;
                if (base != null) {
                    String playlist_id = base.getId();
                    // Missing extras default to 0, for which getStringArray throws
                    // Resources.NotFoundException, so all four ids are required.
                    int files_res_id = intent.getIntExtra("zennolor.music.classic.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("zennolor.music.classic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra("zennolor.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_res_id = intent.getIntExtra("zennolor.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String file = intent.getStringExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME");
                    boolean save_after_expanding = false;
                    // An empty name disables saving; a null name still reads the flag, and
                    // savePlaylist then fails with ERROR_SAVING.
                    if (!"".equals(file)) {
                        save_after_expanding = intent.getBooleanExtra("zennolor.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expanded = null;
                    // A CANCEL received earlier ends this request before any resources are loaded.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.getId());
                        return;
                    } else if (base != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(base.getId(), base.getName());
                            if (expander != null) {
                                // The expanded playlist keeps the base's id, name, tracks,
                                // creation time, description and cover, and addTracks gets these
                                // four arrays.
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
                    // Cancellation during build wins over a returned playlist and yields
                    // CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent reply = new Intent();
                            reply.setAction("zennolor.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later getPlaylist calls and SAVE requests now see the expanded
                            // playlist.
                            Audio66850_PlaylistManager.playlist = expanded;
                            reply.putExtra("zennolor.music.classic.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                            sendBroadcast(reply);
                        }
                        // Saving follows the EXPANDED broadcast, taking the status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(expanded, file);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // No base playlist is available, so the ERROR broadcast has no file name or
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("zennolor.music.classic.Audio66850.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String file = intent.getStringExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, file);
            } else if ("zennolor.music.classic.Audio66850.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Caught here on the main thread since queued intents wait for the running job; this
            // flag, storage state and expander cancel reach that job.
            if ("zennolor.music.classic.Audio66850.PlaylistManager.action.CANCEL".equals(action)) {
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
        // The intent is still queued by the superclass; onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
