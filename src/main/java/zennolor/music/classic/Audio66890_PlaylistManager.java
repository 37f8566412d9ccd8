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
 * <p>Processes commands to load, expand and save playlists. A stored playlist is loaded into
 * memory as the current Playlist model, which can be expanded from string-array resources and
 * stored again for later loading.</p>
 * <p/>
 * <p>Several extras are used when a command is received via its Intent. These are below along
 * with an indication of where they are used.</p>
 * <p/>
 * <p><code>FILENAME</code> : The full qualifying name of the data file to be used. Used with the
 * load, expand and save actions.</p>
 * <p/>
 * <p><code>MAX_AGE_MILLISECS</code> : The maximum age of the file to be loaded. The file will be
 * ignored if its timestamp is older than this duration. The duration is specified as milliseconds
 * using this extra so for example, 24 hours is specified as 24 x 60 x 60 x 1000 milliseconds. Used
 * with the load action.</p>
 * <p/>
 * <p><code>SAVE_AFTER_EXPANDING</code> : An extra used with the expand action to indicate if the
 * playlist should be saved after the expand action has completed.</p>
 * <p/>
 * <p><code>FILES_RES_ID</code> : Androids resource identifier for the media files as a string
 * array resource. Used with the expand action.</p>
 * <p/>
 * <p><code>TITLES_RES_ID</code> : Androids resource identifier for the titles string array. These
 * correspond to each of the items in the FILES_RES_ID string array.</p>
 * <p/>
 * <p><code>DESCRIPTIONS_RES_ID</code> : Androids resource identifier for the descriptions string
 * array. These describe each of the items in the FILES_RES_ID string array.</p>
 * <p/>
 * <p><code>TRACK_TYPES_RES_ID</code> : Androids resource identifier for the track types string
 * array. These indicate the type of track for each item in the FILES_RES_ID string array.</p>
 * <p/>
 * <p><code>PLAYLIST_ID</code> : The identifier of the playlist, attached to the broadcasts sent
 * for the expand action.
 * </p>
 *
 */
public class Audio66890_PlaylistManager extends IntentService
{
    /**
     * <p>Extra attached to an {@link android.content.Intent} to pass a given file name in the
     * action to be performed by the {@link Audio66890_PlaylistManager} service.</p>
     */
    private static final String EXTRA_FILENAME_KEY =
            "samplevendor.music.classic.PlaylistManager.extra.FILENAME";

    /**
     * <p>Extra attached to an {@link android.content.Intent} for the load action to specify the
     * maximum age of a playlist that is acceptable to be loaded.</p>
     * <p/>
     * <p>The extra value should be expressed in milliseconds such as <b>86400000</b> for "one
     * day". For example, a playlist older than one day would be ignored if this extra value was
     * passed as 24 hours (as milliseconds). A value of 0 or less disables the age check.</p>
     */
    private static final String EXTRA_MAX_AGE_KEY =
            "samplevendor.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * <p>Default maximum age of one day, used when a load request has no maximum age extra.</p>
     */
    private static final long MAX_AGE = 1000 * 60 * 60 * 24;

    /**
     * <p>Extra key attached to an {@link android.content.Intent} extra to indicate whether the
     * playlist should be saved after expanding is completed.</p>
     */
    private static final String EXTRA_SAVE_KEY =
            "samplevendor.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * <p>Resource identifier for the string-array resource of files holding the media files for
     * the playlist.</p>
     */
    private static final String EXTRA_FILES_RES_ID =
            "samplevendor.music.classic.PlaylistManager.extra.FILES_RES_ID";

    /**
     * <p>Resource identifier for the string-array resource of texts holding the titles for the
     * playlist tracks.</p>
     */
    private static final String EXTRA_TITLES_RES_ID =
            "samplevendor.music.classic.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * <p>Extra key to attach the track descriptions for the playlist to be expanded.</p>
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "samplevendor.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * <p>Extra key to attach the track types for the playlist to be expanded.</p>
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "samplevendor.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * <p>Creates the service with its worker thread name.</p>
     */
    public Audio66890_PlaylistManager()
    {
        // The name is given to the IntentService worker thread, which runs onHandleIntent for one
        // queued intent at a time, in arrival order.
        super("Audio66890_PlaylistManager");
    }

    /**
     * <p>In memory reference to the current playlist that has been loaded or expanded.</p>
     */
    private static Playlist currentPlaylist = null;

    /**
     * <p>Returns the "current" playlist that was set on successful completion of a load or expand
     * request.</p>
     *
     * @return The "current" playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        // The field is static, so the playlist outlives this service instance and is shared by
        // every caller in the process until replaced; it is null until a load or expand succeeds.
        return currentPlaylist;
    }

    /**
     * <p>Updates the "current" playlist.</p>
     *
     * @param current The new "current" playlist.
     */
    static void setCurrentPlaylist(final Playlist current)
    {
        currentPlaylist = current;
    }


    /**
     * <p>Loads the playlist for the given fully qualifying name and returns the in memory object
     * representing the playlist.</p>
     *
     * @param filename The fully qualifying name of the playlist to be loaded (into memory).
     * @param maxAge   The maximum age allowed from the file. The timestamp determines this.
     * @return The playlist representation as stored on secondary storage.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        // Stays null unless the file loads and passes the age check, so callers treat null as not
        // loaded and read the reason from status.
        Playlist playlist = null;
        // Each load gets a new store, kept in the field so that onStartCommand and onDestroy, on
        // the main thread, can cancel this load.
        playlistStore = new PlaylistStorage();

        if(playlistStore != null)
        {
            try
            {
                // The clock is read before loading, so the time spent reading the file does not
                // count towards its age.
                long validateDate = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // A cancelled store sets no status here, so status keeps the value the caller set
                // before this call; a failed one sets ERROR_LOADING.
                if((playlistStore.isCancelled()) || (playlistStore.hasFailed()))
                {
                    // nothing is loaded from a cancelled or failed store
                    if(playlistStore.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Age in milliseconds. For example, a request at 90,000,000 on a file stamped
                    // 2,000,000 gives 88,000,000, which is stale against the default 86,400,000.
                    long totalTime = validateDate - playlistStore.timestamp;

                    // a file older than the maximum age, or with a timestamp in the future, is
                    // stale; a maximum age of 0 or less disables the check.

                    if((maxAge > 0L) && ((totalTime < 0L) || (totalTime > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist is only read from the store once the age check passes; a
                        // stale file returns null with STALE status.
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(final FileNotFoundException fnfe)
            {
                // FileNotFoundException extends IOException, so this catch must stay above the
                // general IOException catch or the code will not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * <p>Stores the given playlist to the given file and broadcasts a confirmation of the action
     * if successful.</p>
     *
     * @param current  The current playlist in memory that is being stored on secondary storage.
     * @param filename The file name to be saved as discovered from the Intent action extra.
     */
    private void savePlaylist(final Playlist current, final String filename)
    {
        // Saving needs both a playlist and a non-empty file name. The error broadcast leaves out
        // the file name when it is null.
        if((current == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // SAVING is set before the store exists so that onDestroy, which checks this status,
            // leaves the save running.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistStorage(current);

            if(playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, filename);
                    // SAVED is only reached when save returns without throwing; an IOException
                    // sets ERROR_SAVING instead.
                    setStatus(PlaylistStatus.SAVED);

                    // once playlist has been successfully saved, broadcast this as an update

                    Intent broadcastIntent = new Intent();
                    // Receivers match on this exact action string, which contains the class
                    // number, and on the default category added next.
                    broadcastIntent.setAction(
                            "samplevendor.music.classic.Audio66890.PlaylistManager.broadcast" +
                                    ".PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // attach the filename that has been saved as an extra so client doesn't need
                    // to retrieve it from the service
                    broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
                    // Sent after SAVED has been committed, so a receiver calling getStoredStatus
                    // sees SAVED.
                    sendBroadcast(broadcastIntent);

                }
                catch(final IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // status of the last request, also persisted to the shared preferences by setStatus.

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * <p>Updates the current status of this service and stores it in the shared preferences.</p>
     *
     * @param currentStatus The new {@link PlaylistStatus} of this service.
     */
    private void setStatus(final PlaylistStatus currentStatus)
    {
        // broadcastError attaches this in-memory copy and onDestroy checks it. The preference copy
        // serves getStoredStatus for other components.
        status = currentStatus;

        // persist the status so that it can be queried through getStoredStatus.

        SharedPreferences preferences = getSharedPreferences(
                "samplevendor.music.classic.Audio66890.PlaylistManager",
                Context.MODE_PRIVATE);

        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
                editor.putString("STATUS", currentStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before any broadcast that follows the call.
                editor.commit();
            }
        }
    }

    /**
     * <p>Broadcasts the error action indicating to a client that the request could not be
     * processed for the given file and playlist.</p>
     *
     * @param filename   The fully qualifying path name of the file to be used with the error.
     * @param playlistId The playlist identifier being processed.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent broadcastError = new Intent();
        broadcastError.setAction(
                "samplevendor.music.classic.Audio66890.PlaylistManager.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries whatever was set last, so callers must call setStatus before
        // this method to report the right cause.
        broadcastError.putExtra("samplevendor.music.classic.PlaylistManager.extra.STATUS", status.name
                ());

        if(filename != null)
        {
            // optionally, this may not be set so if so, ignore it.

            broadcastError.putExtra(
                    "samplevendor.music.classic.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if(playlistId != null)
        {
            // only used with the playlist expansion request.

            broadcastError.putExtra(
                    "samplevendor.music.classic.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        sendBroadcast(broadcastError);
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStorage playlistStore = null;
    private volatile PlaylistExpander playlistExpander = null;
    /**
     * Only ever set to true, in onStartCommand. Nothing in this class resets it, so it stays set
     * for the rest of this service instance.
     */
    private volatile boolean cancelled = false;

    /**
     * <p>Handles the load, expand and save actions on the worker thread.</p>
     *
     * @param intent The request to process.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if("samplevendor.music.classic.Audio66890.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);

                // Without the extra, the default of one day (86,400,000 ms) applies. A value of 0
                // or less loads the file whatever its age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_KEY, MAX_AGE);

                // must have filename to be able to load a stored file.

                if((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // With an empty name the error broadcast carries the empty string; with a null
                    // name it carries no file name extra.
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // if the service, the store or the expander has been cancelled, the result
                    // is ignored.

                    if((!cancelled) && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "samplevendor.music.classic.Audio66890.PlaylistManager" +
                                                ".broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // update the "current playlist" i.e. the one that has just been loaded
                                currentPlaylist = playlist;

                                // attach the filename that has been loaded as an extra so the listener
                                // doesn't need to retrieve it from the service itself.
                                broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
                                // Sent after currentPlaylist is replaced, so a receiver calling
                                // getCurrentPlaylist gets the playlist named in this broadcast.
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // an unsuccessful load has occurred, so broadcast a not loaded event
                            // with the status that caused it.

                            PlaylistStatus currentStatus = status;

                            // At this point status is STALE, NOT_FOUND or ERROR_LOADING. Every value
                            // takes the default branch.
                            switch(currentStatus)
                            {
                                default:
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(
                                            "samplevendor.music.classic.Audio66890.PlaylistManager" +
                                                    ".broadcast.PLAYLIST_NOT_LOADED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcastIntent.putExtra(
                                            "samplevendor.music.classic.PlaylistManager.extra.STATUS",
                                            status.name());
                                    broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
                                    sendBroadcast(broadcastIntent);
                                    break;
                            }
                        }
                    }
                    else
                    {
                        // A cancel overrides whatever status the load set. Any loaded playlist is
                        // dropped without replacing currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if("samplevendor.music.classic.Audio66890.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // A single read of the static field, so the null check, the id and the expansion
                // all use the same playlist.
                final Playlist stored = currentPlaylist;
                final String playlistId = (stored != null) ? stored.getId() : null;

                if(stored != null)
                {
                    // A missing resource extra reads as 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four
                    // extras must be supplied.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int typesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                    0);

                    // saving after expanding is only requested when the file name is not empty

                    final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                    // An empty name turns saving off. A null name still follows the extra, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = ""
                    .equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_KEY, false);

                    Playlist newPlaylist = null;

                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stored.getId());
                        return;
                    }
                    else if(stored != null)
                    {
                        Resources resources = getResources();

                        if(resources != null)
                        {
                            // Each request gets a new expander, kept in the field so that a cancel
                            // from the main thread can reach the build in progress.
                            playlistExpander = new PlaylistExpander(stored.getId(), stored.getName());

                            if(playlistExpander != null)
                            {
                                // build the expanded playlist from the stored playlist and the
                                // string-array resources named in the request.

                                final String[] filesValues =
                                        resources.getStringArray(filesResId);
                                final String[] titlesValues =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptionsValues =

                                        resources.getStringArray(descriptionsResId);
                                final String[] typesValues =
                                        resources.getStringArray(typesResId);
                                // The expanded playlist keeps the stored tracks, current track,
                                // position and played time, then appends the tracks built from the
                                // four arrays.
                                newPlaylist = playlistExpander.withTracks(stored.getTracks()).withCurrentTrack
                                        (stored.getCurrentTrack()).withPosition(stored.getPosition
                                        ()).withPlayedTime(stored.getPlayedTime()).addTracks(filesValues,
                                        titlesValues, descriptionsValues, typesValues)
                                        .build();
                            }
                        }
                    }

                    // Checked after the build, so a cancel during the build discards the result
                    // even when one was produced.
                    if((playlistExpander != null) && (playlistExpander.isCancelled()))
                    {
                        // has been cancelled so do nothing...

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(newPlaylist != null)
                    {
                        // EXPANDED is set before the broadcast. An optional save below then moves
                        // the status on to SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if(newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "samplevendor.music.classic.Audio66890.PlaylistManager" +
                                            ".broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // update the "current playlist" i.e. the one that has just been expanded
                            currentPlaylist = newPlaylist;

                            // attach the identifier of the playlist that has been expanded.
                            broadcastIntent.putExtra(
                                    "samplevendor.music.classic.PlaylistManager" +
                                            ".extra.PLAYLIST_ID",
                                    newPlaylist.getId());
                            // Sent after currentPlaylist is replaced, so receivers reading
                            // getCurrentPlaylist see the expanded playlist.
                            sendBroadcast(broadcastIntent);
                        }

                        // optionally store the expanded playlist.

                        if(save)
                        {
                            // Saved under the file name passed with the expand request, after the
                            // expanded broadcast has gone out.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // there is no current playlist to expand.

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("samplevendor.music.classic.Audio66890.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final Playlist stored = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                // With no playlist loaded or expanded yet, stored is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(stored, filename);
            }
            else if("samplevendor.music.classic.Audio66890.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * <p>Handles the cancel action immediately, before the request reaches the worker
     * thread.</p>
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // a cancel request flags the service as cancelled, cancels the playlist store and
        // playlist expander and stops the service.

        if((intent != null) && (("samplevendor.music.classic.Audio66890.PlaylistManager.action" +
                ".CANCEL").equals(intent.getAction())))
        {
            // Runs on the main thread as soon as the intent is delivered, ahead of any intents
            // still queued for the worker thread.
            cancelled = true;

            if(playlistStore != null)
            {
                // The store is cancelled by setting its state directly, while the expander is
                // cancelled through its own method.
                playlistStore.state = CancelState.CANCELLED;
            }

            if(playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            // The cancel intent is still handed to the base class below, and onHandleIntent
            // ignores it if it runs.
            stopSelf();
        }

        // let the base onStartCommand do its own processing of the intent

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * <p>Cancels a running store or expander when the service is destroyed.</p>
     */
    @Override
    public void onDestroy()
    {
        // break out of any running store or expander instances but not save store as this
        // must be allowed to complete.

        if(status != PlaylistStatus.SAVING)
        {
            // Skipped while status is SAVING, so that a save in progress can finish writing the
            // file.
            if((playlistStore != null) && ((playlistStore.isLoading()) || (playlistStore.isSaving())))
            {
                playlistStore.state = CancelState.CANCELLED;
            }
        }

        if((playlistExpander != null) &&
                ((playlistExpander.isStarted()) || (playlistExpander.isRunning())))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // read requests from clients are a query against the shared preferences.

    /**
     * <p>Indicates whether a playlist is currently being expanded or not.</p>
     *
     * @param wrapper The {@link ContextWrapper} used to access the shared preferences.
     * @return {@code true} if the stored status is expanding; otherwise {@code false}.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        // only need to test the expanding state

        return getStoredStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * <p>Indicates whether a playlist is currently being loaded or expanded.</p>
     *
     * @param wrapper The {@link ContextWrapper} used to access the shared preferences.
     * @return {@code true} if the stored status is loading or expanding; otherwise
     * {@code false}.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus currentStatus = getStoredStatus(wrapper);

        return ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * <p>Indicates whether a playlist is currently being saved or expanded.</p>
     *
     * @param wrapper The {@link ContextWrapper} used to access the shared preferences.
     * @return {@code true} if the stored status is saving or expanding; otherwise
     * {@code false}.
     */
    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus currentStatus = getStoredStatus(wrapper);

        // EXPANDING also counts as saving, since an expansion may be followed by a save.
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * <p>Obtains the stored current status for this {@link Audio66890_PlaylistManager} service
     * as stored in the {@link SharedPreferences} file. If no status has been stored yet then
     * {@link PlaylistStatus#UNKNOWN} is returned.</p>
     *
     * @param wrapper The {@link ContextWrapper} used to access the shared preferences.
     * @return The stored value or {@link PlaylistStatus#UNKNOWN} if the
     * {@link SharedPreferences} are not available or the value hasn't been stored yet.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper wrapper)
    {
        PlaylistStatus current = PlaylistStatus.UNKNOWN;
        // This name must match the one used in setStatus; it contains the class number, so only
        // this manager's status is read.
        final SharedPreferences preferences =
                wrapper.getSharedPreferences("samplevendor.music.classic.Audio66890.PlaylistManager",
                        Context.MODE_PRIVATE);

        // Without a stored STATUS key the result stays UNKNOWN, for example before this service
        // has handled any request.
        if((preferences != null) && (preferences.contains("STATUS")))
        {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            current = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return current;
    }
}
