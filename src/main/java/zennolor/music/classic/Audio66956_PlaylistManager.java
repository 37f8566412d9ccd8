package zennolor.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *         This class is responsible for loading, expanding and saving
 *         playlists.  When there is a current playlist, it is assigned in the
 *         currentPlaylist member variable.  This makes it available to other
 *         objects.  The PlaylistExpander object handles actual expansion of the
 *         current playlist.  The status of the most recent activity is stored
 *         in the status member variable.  This status is also stored in the
 *         SharedPreferences so that it is available to objects outside this
 *         one.  Results are reported through broadcasts.
 */
public class Audio66956_PlaylistManager extends IntentService
{

    // name of the SharedPreferences in which the status is stored
    public static final String CLASSNAME = "zennolor.music.classic.Audio66956.PlaylistManager";

    // action to save the current playlist to a file
    private static final String ACTION_SAVE = "zennolor.music.classic.Audio66956.PlaylistManager.action.SAVE";


    // action to load a playlist file
    private static final String ACTION_LOAD = "zennolor.music.classic.Audio66956.PlaylistManager.action.LOAD";


    // action to expand the entries in a playlist. This action takes the last
    // loaded playlist as the input and stores the created playlist in the
    // currentPlaylist member variable
    private static final String ACTION_EXPAND = "zennolor.music.classic.Audio66956.PlaylistManager.action.EXPAND";


    // extra to store the maximum age of a stored playlist
    private static final String EXTRA_MAX_AGE_MILLISECS = "zennolor.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // default for the maximum age of a playlist (one day = 24 hrs in millisecs)
    private static final long
            DEFAULT_PLAYLIST_MAX_AGE_IN_MS = 24 * 60 * 60 * 1000;

    // extra for whether to save the playlist once it is expanded. This extra
    // can be included with the ACTION_EXPAND intent which saves the expanded
    // playlist to a file.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "zennolor.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // action to cancel whatever operation this service is currently conducting
    private static final String ACTION_CANCEL = "zennolor.music.classic.Audio66956.PlaylistManager.action.CANCEL";


    // broadcast action to notify others that this service has finished expanding
    // the current playlist
    public static final String BROADCAST_PLAYLIST_EXPANDED = "zennolor.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // extra to store the id of a playlist in an Intent
    public static final String EXTRA_PLAYLIST_ID = "zennolor.music.classic.PlaylistManager.extra.PLAYLIST_ID";

    // broadcast action to notify others that this service has saved a playlist
    // to a file
    public static final String BROADCAST_PLAYLIST_SAVED = "zennolor.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_SAVED";


    // broadcast action to notify others that this service has finished loading a
    // playlist
    public static final String BROADCAST_PLAYLIST_LOADED = "zennolor.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_LOADED";


    // broadcast action to notify others that this class has attempted to
    // load a playlist but got none (stale, not found or failed to load)
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "zennolor.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";


    // broadcast action to notify others that this service has encountered an
    // error or was cancelled while loading, expanding or saving a playlist
    public static final String BROADCAST_ERROR = "zennolor.music.classic.Audio66956.PlaylistManager.broadcast.ERROR";

    // extra to store the name of a playlist file in an Intent
    public static final String EXTRA_FILENAME
            = "zennolor.music.classic.PlaylistManager.extra.FILENAME";
    // extra to store the status name in an Intent
    public static final String EXTRA_STATUS
            = "zennolor.music.classic.PlaylistManager.extra.STATUS";


    // extras to hold passed array XML resource ids in an Intent for an
    // ACTION_EXPAND action
    public static final String EXTRA_FILES_RES_ID
            = "zennolor.music.classic.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "zennolor.music.classic.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "zennolor.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "zennolor.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    // playlist to store the most recently created playlist
    private static Playlist currentPlaylist;


    // provides access to procedures and elements used to expand a given
    // playlist
    private volatile PlaylistExpander expander;


    // status of the last operation this service conducted
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the storage object of the latest load or save. Each call to loadPlaylist or
     * savePlaylist replaces it, so cancelling through this field reaches only the newest
     * operation.
     */
    private volatile PlaylistStorage store;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. It is never reset in this class, so after one cancel every later
     * LOAD and EXPAND in the same instance ends as cancelled.
     */
    private volatile boolean cancelRequested;


    /**
     * Creates the service and names its worker thread.
     */
    public Audio66956_PlaylistManager()
    {
        // The name is used for the worker thread that runs onHandleIntent. The status field starts
        // as UNKNOWN, but the stored preference is not touched until setStatus runs.
        super("Audio66956_PlaylistManager");
    }


    // GETTER METHODS

    // Returns the most recently loaded or expanded playlist, or null if there
    // is none.
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Creates a playlist from a file source. Returns the playlist or a null
     * object.
     *
     * @param filename The name of the file to load
     * @param maxAgeInMs The threshold age for a playlist with which to reload.
     *                   Any playlist older than this threshold is discarded
     *
     * @return The loaded playlist or a null object if nothing was loaded
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeInMs)
    {
        // Returned as null for a stale, missing, unreadable, failed or cancelled file; only a
        // fresh file yields a playlist.
        Playlist playlist = null;

        // try loading the stored playlist
        store = new PlaylistStorage();
        if (store != null)
        {
            try
            {
                // Taken before reading, so a slow read does not push a file past the age limit.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled read sets no status here and the caller's LOADING remains; one that
                // reports failure without throwing sets ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed())
                {
                    // For the default limit of 86,400,000 ms, a timestamp 30 hours old gives an
                    // age of 108,000,000 ms, which is STALE. A timestamp one minute in the future
                    // gives -60,000, which is also STALE. Any limit of zero or less accepts every
                    // timestamp.
                    final long ageInMs = now - store.timestamp;
                    // a stored playlist older than the maximum age (or with a
                    // timestamp in the future) is not used
                    if (maxAgeInMs > 0 && (ageInMs < 0 || ageInMs > maxAgeInMs))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = store.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (store.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException ex)
            {
                // Must be caught ahead of IOException, of which FileNotFoundException is a
                // subclass; swapping the two clauses is a compile error.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ex)
            {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist; // null or loaded
    }

    /**
     * Works from any component holding a ContextWrapper, even when the service is not running.
     * Gives UNKNOWN until some status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper pContextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = pContextWrapper
                .getSharedPreferences(
                        Audio66956_PlaylistManager.CLASSNAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            final String statusString =
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }

        return playlistStatus;
    }

    /**
     * Send the provided playlist to the static playlist member variable
     *
     * @param playlist the playlist to make current
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {

        // The field is static, so this playlist is seen by every instance in the process and
        // remains after the service is destroyed.
        currentPlaylist = playlist;
    }


    /**
     * Saves the playlist to a file using the PlaylistStorage class. If the
     * playlist or the filename is missing, the save fails and an error is
     * broadcast.
     *
     * @param playlist A Playlist object to be saved to the disk
     * @param filename The name of the file to save to
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // save the playlist to a file with the given name
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets a cancel from onStartCommand reach this write. onDestroy
            // skips it because the status is now SAVING.
            store = new PlaylistStorage(playlist);
            if (store == null)
            {
                return;
            }
            try
            {
                store.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.sendBroadcast(broadcast);
                return;

            }
            catch (final IOException pEx)
            {
                pEx.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }


    /**
     * The field and the preference hold the same name after each call. commit writes
     * synchronously, so a following getStoredStatus in another component reads the new value.
     */
    private void setStatus(final PlaylistStatus pStatus)
    {
        // store the current status within this object and also store it in the
        // SharedPreferences so that it can be accessed from outside this class
        status = pStatus;
        final SharedPreferences prefs = this
                .getSharedPreferences(
                        Audio66956_PlaylistManager.CLASSNAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", pStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * The status extra comes from the field, so the error status must be set before this call. The
     * filename and playlist id extras appear only when not null; receivers check for them.
     */
    private void broadcastError(final String pFilename,
                                final String pPlaylistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (pFilename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, pFilename);
        }
        if (pPlaylistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
        }
        this.sendBroadcast(broadcast);
    }


    /**
     * Returns true iff the stored status is EXPANDING.
     *
     * @param pContextWrapper ContextWrapper object passed from an activity
     *
     * @return true iff a playlist is being expanded
     */
    static boolean isExpanding(final ContextWrapper pContextWrapper)
    {
        // Reads the persisted value, which stays at the last status written. It reflects the last
        // recorded step, not a check that work is running.
        final PlaylistStatus status = getStoredStatus(pContextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true iff the stored status is LOADING or EXPANDING.
     *
     * @param pContextWrapper ContextWrapper object passed from an activity
     *
     * @return true iff a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(final ContextWrapper pContextWrapper)
    {
        final PlaylistStatus status = getStoredStatus(pContextWrapper);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true iff the stored status is SAVING or EXPANDING.
     *
     * @param pContextWrapper ContextWrapper object passed from an activity
     *
     * @return true iff a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(final ContextWrapper pContextWrapper)
    {
        final PlaylistStatus status = getStoredStatus(pContextWrapper);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    @Override
    public void onDestroy()
    {
        // cancel the running storage work, but not while saving a playlist
        if (status != PlaylistStatus.SAVING && store != null)
        {
            // Only storage work still running or pending is cancelled. The condition above
            // excludes SAVING, so a write under way is allowed to complete.
            if (store.isRunning() || store.isPending())
            {
                store.state = CancelState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent pIntent)
    {
        if (pIntent != null)
        {
            final String action = pIntent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);

                // get the filename to load from the extra in the Intent
                final String filename =
                        pIntent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMs =
                        pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_PLAYLIST_MAX_AGE_IN_MS);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist =
                            this.loadPlaylist(filename, maxAgeInMs);

                    // Broadcast the result of the load, or a cancellation
                    // error if the load was cancelled.
                    if (cancelRequested
                            || (store != null && store.isCancelled())
                            || (expander != null && expander
                            .isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // send a broadcast that the playlist has been loaded
                        // but don't send the entire playlist since this may be
                        // very large
                        if (playlist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is updated before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist get the loaded one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // A null or empty filename never reaches loadPlaylist.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // need to have a previously defined playlist to expand
                final Playlist soughtPlaylist = currentPlaylist;
                if (soughtPlaylist != null)
                {
                    // Kept from the input playlist, so cancellation and error broadcasts can name
                    // it whether or not expansion produced anything.
                    final String playlistId = soughtPlaylist.getId();

                    // parameters from the calling class needed for the
                    // expander to know how to interpret its input
                    final int filesResId =
                            pIntent.getIntExtra(
                                    EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            pIntent.getIntExtra(
                                    EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            pIntent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                    // A missing extra gives id 0. getStringArray throws
                    // Resources.NotFoundException when the id is not a string-array resource, so
                    // all four ids must be supplied.
                    final int trackTypesResId =
                            pIntent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID, 0);

                    // the expanded playlist is saved only if the filename is
                    // not empty and saving was requested
                    final String filename =
                            pIntent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && pIntent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // run a new PlaylistExpander on the current playlist
                    Playlist playlist = null;
                    Resources res = null;
                    // Seen only before expansion begins. A cancel during expansion is detected
                    // afterwards through expander.isCancelled.
                    if (cancelRequested)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, soughtPlaylist.getId());
                        return;
                    }
                    else if (soughtPlaylist != null)
                    {
                        res = this.getResources();
                        if (res != null)
                        {
                            expander =
                                    new PlaylistExpander(
                                            soughtPlaylist.getId(),
                                            soughtPlaylist.getName());
                            if (expander != null)
                            {
                                final String[] filesArray =
                                        res.getStringArray(filesResId);
                                final String[] titlesArray =
                                        res.getStringArray(titlesResId);
                                final String[] descriptionsArray =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypesArray =
                                        res.getStringArray(trackTypesResId);

                                playlist = expander.withTracks(soughtPlaylist.getTracks())
                                        .withDescription(soughtPlaylist.getDescription())
                                        .withCategory(soughtPlaylist.getCategory())
                                        .setOptions(soughtPlaylist.getOptions())
                                        .addTracks(filesArray, titlesArray,
                                                descriptionsArray,
                                                trackTypesArray)
                                        .build();
                            }
                        }
                    }
                    // Cancellation wins over a built result: the result is discarded and
                    // currentPlaylist still holds the input playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        // CANCELLED EXPANDING
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPAND SUCCESSFUL

                        this.setStatus(PlaylistStatus.EXPANDED);

                        // send a broadcast that the playlist has been expanded
                        // but don't send the entire playlist since this may be
                        // very large
                        if (playlist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the input before the broadcast. A
                            // later EXPAND therefore starts from this expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.getId());
                            this.sendBroadcast(broadcast);
                        }

                        // save the playlist as designated by the
                        // EXTRA_SAVE_AFTER_EXPANDING
                        if (saveAfterExpanding)
                        {
                            // Runs after the EXPANDED broadcast, so the stored status then moves
                            // to SAVING and on to SAVED or ERROR_SAVING. A failed save adds an
                            // error broadcast following the success one.
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // EXPAND UNSUCCESSFUL
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No playlist has been loaded or set, so neither a filename nor a playlist id
                    // is available for the error broadcast.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set before the call, so the status shows SAVING even if savePlaylist at once
                // rejects a missing playlist or filename and records ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename =
                        pIntent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }

        }
    }


    @Override
    public int onStartCommand(final Intent pIntent,
                              final int pFlags,
                              final int pStartId)
    {
        if (pIntent != null)
        {
            final String action = pIntent.getAction();
            // Handled before queueing because onHandleIntent processes intents one after another
            // on the worker thread. A cancel handled there would run only after the work it
            // targets had ended.
            if (ACTION_CANCEL.equals(action))
            {
                // Set before the storage and expander are cancelled, so the LOAD and EXPAND
                // branches see the request even if neither object exists yet.
                cancelRequested = true;
                if (store != null)
                {
                    store.state = CancelState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Destroying the service runs onDestroy, which cancels storage and expansion work
                // that is still running or pending.
                this.stopSelf();
            }
        }
        // Cancel intents are queued too. onHandleIntent matches them and does nothing.
        return super.onStartCommand(pIntent, pFlags, pStartId);
    }
}
