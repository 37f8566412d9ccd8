/*
 * Handles playlist requests one at a time on the IntentService worker thread. LOAD reads a
 * playlist file and checks its age. EXPAND appends tracks from string-array resources to the
 * cached playlist and may then save it. SAVE writes the cached playlist to a file. The latest
 * playlist lives in a static field that every instance shares, and each status is committed to a
 * private SharedPreferences file so the static queries can read it from any ContextWrapper.
 * Outcomes are sent as default-category broadcasts, and CANCEL is caught in onStartCommand on the
 * main thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * Each request is queued, but only one will be handled at a time.
 * The current playlist is cached to a static field.
 * Broadcasts are fired upon each successful completion and also upon errors.
 */
public class Audio66963_PlaylistManager extends IntentService {
  
  /**
   * Last status passed to setStatus. The error and not-loaded broadcasts copy it into their STATUS
   * extra, and onDestroy checks it to leave a save alone. It is volatile because onDestroy runs on
   * the main thread while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Shared by every instance in the process and not cleared in onDestroy, so a playlist loaded by
   * one run of the service is still there for a later EXPAND or SAVE. It is replaced only after a
   * successful load, after a successful expansion, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Storage object of the most recent load or save. onStartCommand and onDestroy set its state to
   * CANCELLED from the main thread while the worker thread may be inside load or save.
   */
  private volatile PlaylistStorage playlistFile;
  /**
   * Expander of the most recent EXPAND request, kept so that a CANCEL arriving on the main thread
   * can reach it while it is building.
   */
  private volatile PlaylistExpander playlistExpansion;
/**
 * Set true by a CANCEL intent in onStartCommand. onHandleIntent reads it to report a load as
 * CANCELLED_LOADING and to abandon an expansion before it starts.
 */
private volatile boolean cancelled;
  

  static Playlist getCurrentPlaylist() {
    
    return currentPlaylist;
    }
  
  
  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio66963_PlaylistManager() {
    super(Audio66963_PlaylistManager.class.getSimpleName());
  }
    
  
  /**
   * Returns null whenever no playlist was read, and the status tells why: STALE, NOT_FOUND or
   * ERROR_LOADING. After cancellation inside load, null comes back and the status is left as it
   * was; after a failure inside load, it is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    
    Playlist      playlist = null;
    
    // Each load gets a new storage object that replaces the previous one, so a CANCEL arriving now
    // marks this load rather than one that has already finished.
    playlistFile = new PlaylistStorage();
    if (playlistFile != null) {     
      
      try {
        
        // The clock is read before load, so the time spent reading the file is not added to the
        // age.
        long               now            = System.currentTimeMillis();
        long               age;
            
                              // load can end in four ways here: a cancelled state, a failed state,
                              // a FileNotFoundException, or another IOException.
                              playlistFile.load(this, filename);
        // When the load was cancelled without failing, the status stays LOADING as set by
        // onHandleIntent, which then reports CANCELLED_LOADING through its own cancellation check.
        if (playlistFile                   .isCancelled() ||
            playlistFile                   .hasFailed()) {
          // nothing further due to cancellation or failure
          if (playlistFile                 .hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            }
          }
        else {
          // With the default maximum of 86400000 ms, a file written 25 hours ago gives 90000000 and
          // is STALE. A negative age, meaning a modification time in the future, also counts as
          // STALE. A maximum of zero or less skips the age check.
          age                                      = now - playlistFile.timestamp;
          if (maxAgeMillisecs                    > 0   && 
             (age  < 0  || age > maxAgeMillisecs )) {
            setStatus(PlaylistStatus.STALE);
            }
          else {
            // The file is turned into a Playlist only when it is within the age limit; a STALE
            // file returns null without this step.
            playlist                               = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            }
          }
        }
  
      catch (FileNotFoundException exc) {
        // FileNotFoundException is a subclass of IOException, so its catch must come first to give
        // it the separate NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
        }
      
      catch (IOException exc) {
        exc.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
          
    return playlist;
    }
  
  
  /**
   * Reads the status that setStatus last committed, so code without a reference to the running
   * instance can see it; UNKNOWN comes back when nothing has been written yet.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    
    PlaylistStatus      status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences     opts = null;  
                          // Each PlaylistManager class uses its own preferences file name, so each
                          // keeps its own status even though they share the extra keys.
                          opts = context.getSharedPreferences("samplestudio.music.classic.Audio66963.PlaylistManager", Context.MODE_PRIVATE);
    if                   (opts != null  &&
        opts.contains("STATUS")) {
      status                   = PlaylistStatus.valueOf(opts.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    
    return status;
    }
    
  
  /**
   * Lets other code fill the cache, for example before sending EXPAND or SAVE, both of which read
   * currentPlaylist instead of an intent extra.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    
    currentPlaylist = playlist;
    }
  
  
  /**
   * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null playlist,
   * a null or empty filename, or an IOException each end in ERROR_SAVING and an error broadcast
   * that carries the filename when it is not null.
   */
  private void savePlaylist(Playlist playlist, String filename) {
        
    if                            (playlist   != null   &&
                                   filename   != null   &&
                             !""  .equals(filename)) { 
      setStatus(PlaylistStatus.SAVING);   
      // Replacing playlistFile lets a CANCEL reach this save; onDestroy leaves it alone because
      // the status is SAVING.
      playlistFile                              = new PlaylistStorage(playlist);
      if  (playlistFile                        == null) {
        return;
        }
        try {
                                   playlistFile.save(this, filename);
          // SAVED is committed before the broadcast, so a receiver that calls getStatus already
          // sees it.
          setStatus(PlaylistStatus.SAVED);
          
          final Intent savedIntent             = new Intent();
                       savedIntent.setAction("samplestudio.music.classic.Audio66963.PlaylistManager.broadcast.PLAYLIST_SAVED");
                       savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                       savedIntent.putExtra("samplestudio.music.classic.PlaylistManager.extra.FILENAME",  filename);
          sendBroadcast(savedIntent);          
          // Returning here keeps the success path from falling through to ERROR_SAVING below.
          return;
          }
        
        catch (IOException exc) {
          exc.printStackTrace();
          }
      }
        
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
    }
  
  
  /**
   * Sets the field and commits the name under STATUS. commit writes synchronously on the calling
   * thread, so the value is stored before the next step, such as a broadcast, runs.
   */
  private void setStatus(final PlaylistStatus status) {
    
                this.status                            = status;
    
    final SharedPreferences     opts                   = getSharedPreferences("samplestudio.music.classic.Audio66963.PlaylistManager", Context.MODE_PRIVATE);
    if                         (opts                  != null) {
      final SharedPreferences.Editor editor            = opts.edit();
                    if         (editor                != null) {
                                editor.putString("STATUS", status.name());
                                editor.commit();        
      }
    }
  }  
  
  
  /**
   * Its STATUS extra is the current field value, so every caller sets the error status first. The
   * filename and playlist id extras are added only when they are not null, so receivers find them
   * absent rather than null.
   */
  private void broadcastError(final String filename, final String playlistId) {
      
    final Intent errorIntent                         = new Intent();
                 errorIntent.setAction("samplestudio.music.classic.Audio66963.PlaylistManager.broadcast.ERROR");
                 errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                 errorIntent.putExtra("samplestudio.music.classic.PlaylistManager.extra.STATUS", status.name());
                 if (filename             != null) {
                 errorIntent.putExtra("samplestudio.music.classic.PlaylistManager.extra.FILENAME",                filename);
                 }
                 if (playlistId           != null) {
                 errorIntent.putExtra("samplestudio.music.classic.PlaylistManager.extra.PLAYLIST_ID",             playlistId);
                 }
    sendBroadcast(errorIntent);
    }
  
  
  /**
   * Uses the persisted status, so the result stays true until the next setStatus call and can be
   * read even when no instance is running.
   */
  static boolean isExpanding(final ContextWrapper  context) {
    
    return getStatus(context) == PlaylistStatus.EXPANDING;
    }
  
  
  /**
   * LOADING is committed at the start of every LOAD request, including one that fails at once for
   * a missing filename.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    
    final PlaylistStatus status = getStatus(context);   
  return status == PlaylistStatus.LOADING || 
         status == PlaylistStatus.EXPANDING;
    }
  
  
  /**
   * SAVING is set when a SAVE request starts, before savePlaylist checks its arguments, and again
   * inside savePlaylist.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    
    final PlaylistStatus status = getStatus(context);   
  return status == PlaylistStatus.SAVING || 
         status == PlaylistStatus.EXPANDING;
    }
  
  
  @Override
  public void onCreate() {
    
    super.onCreate();    
    }
  
  
  /**
   * Runs on the main thread when the service stops. It marks a storage object that is still
   * loading or saving as CANCELLED, unless the status is SAVING, so a write already in progress is
   * left to finish. A pending or running expansion is cancelled in either case.
   */
  @Override
  public void onDestroy() {
    
    if  (status           != PlaylistStatus.SAVING &&
         playlistFile     != null) {
      if (playlistFile.isLoading() ||
          playlistFile.isSaving()) {
                           playlistFile.state = CancelState.CANCELLED;
        }
      }

    if  (playlistExpansion  != null &&
        (playlistExpansion.isPending() ||
         playlistExpansion.isRunning())) {   playlistExpansion.cancel();
      }
    
    super.onDestroy();    
    }


  /**
   * Runs on the worker thread for each queued intent in arrival order and dispatches on the action
   * string; a null intent or an unknown action does nothing.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    
  if  (intent != null) {
    final    String action    = intent.getAction();
    if      ("samplestudio.music.classic.Audio66963.PlaylistManager.action.LOAD"        .equals(action)) {   setStatus(PlaylistStatus.LOADING);
      final    String             filename     = intent.getStringExtra("samplestudio.music.classic.PlaylistManager.extra.FILENAME");
      final    long               maxAge       = intent.getLongExtra  ("samplestudio.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS",    DateUtils.DAY_IN_MILLIS);
      if   (filename                  == null  ||
            ""                                    .equals(filename   )) {
                                                  setStatus(PlaylistStatus.ERROR_LOADING); 
                                                  broadcastError(filename, null);
        }
      else  {
        // loadPlaylist sets its own status. The cancellation check below replaces that status with
        // CANCELLED_LOADING whatever the load reported.
        final Playlist             playlist     = loadPlaylist(filename, maxAge);
        // The CANCEL flag, a cancelled storage object or a cancelled expander all count as
        // cancellation. This check comes before the null test, so a cancelled load never
        // broadcasts PLAYLIST_NOT_LOADED.
        if   (cancelled                          ||
             (playlistFile      != null         &&
              playlistFile          .isCancelled    ())   ||
             (playlistExpansion != null         &&
              playlistExpansion    .isCancelled    ())) {
          setStatus    (PlaylistStatus.CANCELLED_LOADING);
          broadcastError (filename, null);
          }
        else {        
          if            (playlist != null)    {
            final Intent loadedIntent        = new Intent();
                         loadedIntent.setAction("samplestudio.music.classic.Audio66963.PlaylistManager.broadcast.PLAYLIST_LOADED");
                         loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The cache is set before the broadcast is sent, so a receiver
                                // that calls getCurrentPlaylist gets the new playlist.
                                currentPlaylist  = playlist;
                         loadedIntent.putExtra("samplestudio.music.classic.PlaylistManager.extra.FILENAME",  filename);
            sendBroadcast(loadedIntent);
            }
          else {
            final Intent notLoadedIntent     = new Intent();
                         notLoadedIntent.setAction("samplestudio.music.classic.Audio66963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                         notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                         // The STATUS extra carries what loadPlaylist left, such as STALE or
                         // NOT_FOUND, so receivers can tell an old file from a missing one.
                         notLoadedIntent.putExtra("samplestudio.music.classic.PlaylistManager.extra.STATUS", status.name());
                         notLoadedIntent.putExtra("samplestudio.music.classic.PlaylistManager.extra.FILENAME",    filename);
            sendBroadcast(notLoadedIntent);
            }
          }
        }              
        }
    else if ("samplestudio.music.classic.Audio66963.PlaylistManager.action.EXPAND" .equals(action)) {   setStatus(PlaylistStatus.EXPANDING);
      final Playlist             playlist     = currentPlaylist;
      if  (playlist != null) {
        final String             playlistId   = playlist.getId();
        // All four resource ids default to 0 when absent, and each is passed straight to
        // getStringArray below as a string-array id.
        final int                filesId      = intent.getIntExtra("samplestudio.music.classic.PlaylistManager.extra.FILES_RES_ID",             0);
        final int                titlesId     = intent.getIntExtra("samplestudio.music.classic.PlaylistManager.extra.TITLES_RES_ID",            0);
        final int                descriptionsId = intent.getIntExtra("samplestudio.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",     0);        
        final int                trackTypesId = intent.getIntExtra("samplestudio.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID",       0);
        final String             filename     = intent.getStringExtra("samplestudio.music.classic.PlaylistManager.extra.FILENAME");
        // Only the SAVE_AFTER_EXPANDING extra turns saving on. An empty filename turns it off
        // here, while a missing filename reaches savePlaylist, which rejects it with ERROR_SAVING.
        final boolean            save         = (!""        .equals(filename))   &&    
                                                 intent.getBooleanExtra("samplestudio.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",   false);
        final Playlist                expanded;
        // A CANCEL that arrived before this request was dequeued ends it here without building
        // anything.
        if   (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.getId());
          return;
          }
        else if (playlist                       != null) {
          final Resources        resources    = getResources();
          if (resources                         != null) {
            // The new expander replaces the previous one before the build, so a CANCEL during
            // addTracks or build reaches this one.
            playlistExpansion                    = new PlaylistExpander(playlist.getId(),
                                                                        playlist.getName());
            if (playlistExpansion               != null) {
              final String[]     files        = resources.getStringArray(filesId     );
              final String[]     titles       = resources.getStringArray(titlesId    );
              final String[]     descriptions = resources.getStringArray(descriptionsId);
              final String[]     trackTypes   = resources.getStringArray(trackTypesId);
              // The builder starts from the cached playlist's id, name, tracks, category,
              // description and version, then appends the entries of the four resource arrays.
              expanded                           =
                                                  playlistExpansion                                          .
                                                         withTracks(playlist.getTracks())              .
                                                         withCategory(playlist.getCategory())              .
                                                         withDescription(playlist.getDescription())              .
                                                         withVersion(playlist.getVersion())              .
                                                         addTracks(files, titles, descriptions, trackTypes)
                                                                        .build();
              }
            else {
              expanded                           = null;
              }
            }
          else {
            expanded                             = null;
            }
          }
        else {
          expanded                               = null;
          }
        
        // Cancellation is checked before the result, so an expansion cancelled mid-build is
        // reported as CANCELLED_EXPANDING even if build returned a playlist, and the cache stays
        // unchanged.
        if   (playlistExpansion != null           &&
              playlistExpansion          .isCancelled())   {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          }
        else
        if  (expanded                      != null) {
          // EXPANDED is committed and the cache is replaced before the broadcast, and the optional
          // save starts only afterwards, so receivers of PLAYLIST_EXPANDED may already see SAVING
          // from getStatus.
          setStatus(PlaylistStatus.EXPANDED);

          if                             (expanded != null)        {
            final Intent expandedIntent    = new Intent           ();
                         expandedIntent   .setAction("samplestudio.music.classic.Audio66963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                         expandedIntent   .addCategory               (Intent.CATEGORY_DEFAULT);
                                currentPlaylist        =                             expanded;
                         expandedIntent   .putExtra("samplestudio.music.classic.PlaylistManager.extra.PLAYLIST_ID",                                        expanded.getId());
            sendBroadcast(expandedIntent);           
            }

          if (save)                      savePlaylist(                                 expanded,                                       filename);
          }
        else {  setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(           null, playlistId);
          }
        }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError              (null,     null    );
        }
      }
    else if ("samplestudio.music.classic.Audio66963.PlaylistManager.action.SAVE"   .equals(action)) {   setStatus(PlaylistStatus.SAVING);                                  
                       // SAVE writes the cached playlist, not one carried by the intent; with no
                       // cached playlist or no filename the request ends in ERROR_SAVING and an
                       // error broadcast.
                       savePlaylist(            currentPlaylist,
        intent.getStringExtra              ("samplestudio.music.classic.PlaylistManager.extra.FILENAME"));
      }
    else if ("samplestudio.music.classic.Audio66963.PlaylistManager.action.CANCEL" .equals(action)) {
      // cancellation is handled in onStartCommand
      }
    }
  }
  
  
  /**
   * Runs on the main thread as each start request arrives, before the intent is queued, so a
   * CANCEL takes effect while an earlier request is still running instead of waiting its turn. It
   * sets the flag, flags the current storage and expander objects, and calls stopSelf; the CANCEL
   * intent is still queued, and onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    
    if (intent != null &&
        "samplestudio.music.classic.Audio66963.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled                   = true;
      if (playlistFile      != null) {
          playlistFile    .state = CancelState.CANCELLED;
        }
      if (playlistExpansion != null) {
          playlistExpansion   .cancel();
        }
      stopSelf();
      }
    
    return super.onStartCommand(intent, flags, startId);
    }

}
