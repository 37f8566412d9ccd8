/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. Each step's status is kept in a volatile field and also written to a private preferences
 * file, so other components can poll it through the static is... helpers. LOAD reads a stored
 * playlist into the static currentPlaylist only when it is fresh. EXPAND builds a larger playlist
 * from currentPlaylist plus tracks from four string-array resources, optionally saving it, and
 * SAVE writes currentPlaylist to a file. Results go out as default-category broadcasts, and
 * failures go through broadcastError carrying the last status; CANCEL is acted on in
 * onStartCommand on the main thread.
 */
package zennolor.music.classic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66964_PlaylistManager extends IntentService
{
   /**
    * Static, so it is shared by every instance and thread of the class. It is written by a fresh
    * LOAD, a successful EXPAND and setCurrentPlaylist, and read by EXPAND and SAVE, so those two
    * only see a playlist some earlier step put here.
    */
   private static Playlist currentPlaylist;

   /**
    * Holds the last value given to setStatus; broadcastError and the NOT_LOADED broadcast send its
    * name, and onDestroy reads it to leave a save alone.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * The storage and expander of the current job live in fields so onStartCommand and onDestroy,
    * which run on the main thread, can cancel them while the worker thread uses them.
    */
   private volatile PlaylistStorage storage;
   private volatile PlaylistExpander expander;

   /**
    * Set only by a CANCEL intent and never reset in this class, so every LOAD or EXPAND this
    * instance handles afterwards ends as cancelled.
    */
   private volatile boolean cancelled;


   public Audio66964_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Audio66964_PlaylistManager");
   }


   /**
    * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }


   /**
    * Returns the stored playlist only when it loaded and is fresh, and null otherwise, with the
    * reason left in status. When storage reports cancelled without throwing, status stays as
    * the caller set it; when it reports failed, status is ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      // A new storage replaces the field before loading, so a CANCEL arriving during the load
      // marks this load and not an older one.
      storage = new PlaylistStorage();

      if (storage != null)
      {
         try
         {
            // The clock is read before load, so time spent loading does not count toward the age.
            long curMsecs = System.currentTimeMillis();
            storage.load(this, filename);

            if (!storage.isCancelled() && !storage.hasFailed())
            {
               long msecsSinceSaved = curMsecs - storage.timestamp;

               // A maxAge of zero or less turns the age check off, and a negative age (timestamp
               // in the future) counts as stale. Example: maxAge 86 400 000 and a timestamp 90 000
               // 000 ms before curMsecs gives 90 000 000 > 86 400 000, so STALE and null.
               if (maxAgeMillisecs > 0 && (msecsSinceSaved < 0 || msecsSinceSaved > maxAgeMillisecs))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  // The only path that reads the playlist out of storage and reports FRESH.
                  playlist = storage.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
            else if (storage.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (final FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (final IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }


   /**
    * Reads what setStatus committed to the same preferences file, so it works from any component
    * without a service instance; UNKNOWN when nothing is stored yet. Enum.valueOf throws
    * IllegalArgumentException for a stored name that matches no constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences(
            "zennolor.music.classic.Audio66964.PlaylistManager", MODE_PRIVATE);

      if (prefs != null && prefs.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }


   /**
    * Lets other code supply the playlist that a later EXPAND or SAVE works on.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }


   /**
    * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts
    * PLAYLIST_SAVED with the filename and returns early; otherwise, or when save throws
    * IOException, it falls through to ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Kept in the field so a CANCEL in onStartCommand can mark it cancelled; onDestroy skips
         // it while status is SAVING.
         storage = new PlaylistStorage(playlist);

         if (storage == null) return;

         try
         {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent broadcast = new Intent();
            broadcast.setAction("zennolor.music.classic.Audio66964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);

            return;
         }
         catch (final IOException e)
         {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }


   /**
    * commit writes synchronously, so any readStatus after this returns sees the new value; every
    * caller runs on the worker thread, where blocking is acceptable.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      SharedPreferences prefs = getSharedPreferences(
            "zennolor.music.classic.Audio66964.PlaylistManager", MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
		
         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }


   /**
    * Sends the current status name, so setStatus must be called first to say what failed; filename
    * and playlist id are added only when not null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      final Intent broadcast = new Intent();
      broadcast.setAction("zennolor.music.classic.Audio66964.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("zennolor.music.classic.PlaylistManager.extra.STATUS", status.name());

      if (filename != null)
      {
         broadcast.putExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null)
      {
         broadcast.putExtra("zennolor.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      sendBroadcast(broadcast);
   }


   /**
    * These checks read the persisted status rather than the field, so they answer from any context
    * even when no instance is running.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.EXPANDING;
   }


   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }


   /**
    * Also true during an EXPAND with SAVE_AFTER_EXPANDING, whose save sets SAVING after EXPANDED.
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
   }


   @Override
   public void onDestroy()
   {
      // A pending or running load is marked cancelled, but not while status is SAVING, so a file
      // write in progress is left to finish.
      if (status != PlaylistStatus.SAVING &&
          storage != null && (storage.isPending() || storage.isRunning()))
         storage.state = CancelState.CANCELLED;

      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();

      super.onDestroy();
   }


   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if ("zennolor.music.classic.Audio66964.PlaylistManager.action.LOAD".equals(action))
         {
            // LOADING is committed first so polling callers see it while loadPlaylist runs.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME");

            // Defaults to one day, 24 × 60 × 60 × 1000 = 86 400 000 ms; zero or less disables the
            // age check in loadPlaylist.
            final long maxAgeMillisecs = intent.getLongExtra(
               "zennolor.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);

            if (filename != null && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

               // Cancellation is checked after the load returns and wins over the result. The
               // flag, the storage's own state, or an expander left cancelled by an earlier EXPAND
               // all drop even a fresh playlist, leaving currentPlaylist unchanged.
               if (!cancelled &&
                   (storage == null || !storage.isCancelled()) &&
                   (expander == null || !expander.isCancelled()))
               {
                  // currentPlaylist changes only on a fresh load; a stale, missing or failed file
                  // keeps the previous one.
                  if (playlist != null)
                  {
                     if (playlist != null)
                     {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("zennolor.music.classic.Audio66964.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        broadcast.putExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                     }
                  }
                  else
                  {
                     // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                     // receivers can tell why nothing was loaded.
                     final Intent broadcast = new Intent();
                     broadcast.setAction("zennolor.music.classic.Audio66964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcast.putExtra("zennolor.music.classic.PlaylistManager.extra.STATUS", status.name());
                     broadcast.putExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcast);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
            else
            {
               // A missing or empty filename is reported as ERROR_LOADING without creating
               // storage.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if ("zennolor.music.classic.Audio66964.PlaylistManager.action.EXPAND".equals(action))
         {
            // Works on currentPlaylist as it is when the job starts; with none, the job ends as
            // ERROR_EXPANDING with neither filename nor id.
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfter = false;
            Playlist origPlaylist = currentPlaylist;
            Playlist playlist = null;

            if (origPlaylist != null)
            {
               final String origId = origPlaylist.getId();

               // Four string-array resource ids supply the added tracks, one array each for files,
               // titles, descriptions and types; absent extras give 0.
               final int filesResId = intent.getIntExtra("zennolor.music.classic.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesResId = intent.getIntExtra("zennolor.music.classic.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsResId = intent.getIntExtra("zennolor.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesResId = intent.getIntExtra("zennolor.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String filename = intent.getStringExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME");

               // saveAfter is read only when FILENAME is not the empty string; savePlaylist still
               // checks the name again for null and empty.
               if (!"".equals(filename))
                  saveAfter = intent.getBooleanExtra("zennolor.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               // A CANCEL that arrived before this point ends the job before any resources are
               // read.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, origPlaylist.getId());
                  return;
               }
               else if (origPlaylist != null)
               {
                  Resources res = getResources();

                  if (res != null)
                  {
                     // Stored in the field before building, so a CANCEL during the build reaches
                     // it through expander.cancel().
                     expander = new PlaylistExpander(origPlaylist.getId(), origPlaylist.getName());

                     if (expander != null)
                     {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Built from the original's id, name, description, tracks, created value
                        // and options, with the four arrays' tracks added.
                        playlist = expander.withDescription(origPlaylist.getDescription())
                                           .withTracks(origPlaylist.getTracks())
                                           .setCreated(origPlaylist.getCreated())
                                           .setOptions(origPlaylist.getOptions())
                                           .addTracks(files, titles, descriptions, trackTypes)
                                           .build();
                     }
                  }
               }

               // A cancelled expander wins over any built result, so currentPlaylist stays as it
               // was.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, origId);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  if (playlist != null)
                  {
                     final Intent broadcast = new Intent();
                     broadcast.setAction("zennolor.music.classic.Audio66964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                     // Assigned before sendBroadcast, so a receiver calling getCurrentPlaylist
                     // gets the expanded playlist.
                     currentPlaylist = playlist;
                     broadcast.putExtra("zennolor.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                     sendBroadcast(broadcast);
                  }

                  // Runs on the same worker thread, so status moves EXPANDED, then SAVING, then
                  // SAVED or ERROR_SAVING.
                  if (saveAfter)
                  {
                     savePlaylist(playlist, filename);
                  }
               }
               else
               {
                  // Reached when resources were unavailable or the build produced null.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, origId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("zennolor.music.classic.Audio66964.PlaylistManager.action.SAVE".equals(action))
         {
            // Writes whatever currentPlaylist holds now; with none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra("zennolor.music.classic.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
         }
         else if ("zennolor.music.classic.Audio66964.PlaylistManager.action.CANCEL".equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }


   /**
    * Called on the main thread for each intent before IntentService queues it, so a CANCEL acts at
    * once on the job running on the worker thread instead of waiting behind it. The intent is
    * still passed to super and queued, where onHandleIntent ignores CANCEL.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if ("zennolor.music.classic.Audio66964.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;

            if (storage != null)
               storage.state = CancelState.CANCELLED;

            if (expander != null)
               expander.cancel();

            // stopSelf with no id stops the service even while intents are still queued.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
