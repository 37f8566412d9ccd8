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
public class Audio66954_PlaylistManager extends IntentService
{

	// name of the SharedPreferences in which the status is stored
	private static final String CLASSNAME = "zennolor.music.classic.Audio66954.PlaylistManager";

	// action to save the current playlist to a file
	private static final String ACTION_SAVE = "zennolor.music.classic.Audio66954.PlaylistManager.action.SAVE";

	// action to load a playlist file
	private static final String ACTION_LOAD = "zennolor.music.classic.Audio66954.PlaylistManager.action.LOAD";

	// action to expand the entries in a playlist. This action takes the last
	// loaded playlist as the input and stores the created playlist in the
	// currentPlaylist member variable
	private static final String ACTION_EXPAND = "zennolor.music.classic.Audio66954.PlaylistManager.action.EXPAND";

	// extra to store the maximum age of a stored playlist
	private static final String EXTRA_MAX_AGE_MILLISECS = "zennolor.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// default for the maximum age of a playlist (one day = 24 hrs in millisecs)
	private static final long DEFAULT_PLAYLIST_MAX_AGE_IN_MS = 24 * 60 * 60 * 1000;

	// extra for whether to save the playlist once it is expanded. This extra
	// can be included with the ACTION_EXPAND intent which saves the expanded
	// playlist to a file.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "zennolor.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// action to cancel whatever operation this service is currently conducting
	private static final String ACTION_CANCEL = "zennolor.music.classic.Audio66954.PlaylistManager.action.CANCEL";

	// broadcast action to notify others that this service has finished expanding
	// the current playlist
	private static final String BROADCAST_PLAYLIST_EXPANDED = "zennolor.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// extra to store the id of a playlist in an Intent
	private static final String EXTRA_PLAYLIST_ID = "zennolor.music.classic.PlaylistManager.extra.PLAYLIST_ID";

	// broadcast action to notify others that this service has saved a playlist
	// to a file
	private static final String BROADCAST_PLAYLIST_SAVED = "zennolor.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// broadcast action to notify others that this service has finished loading a
	// playlist
	private static final String BROADCAST_PLAYLIST_LOADED = "zennolor.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// broadcast action to notify others that this class has attempted to
	// load a playlist but got none (stale, not found or failed to load)
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "zennolor.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// broadcast action to notify others that this service has encountered an
	// error or was cancelled while loading, expanding or saving a playlist
	private static final String BROADCAST_ERROR = "zennolor.music.classic.Audio66954.PlaylistManager.broadcast.ERROR";

	// extra to store the name of a playlist file in an Intent
	private static final String EXTRA_FILENAME
			= "zennolor.music.classic.PlaylistManager.extra.FILENAME";
	// extra to store the status name in an Intent
	private static final String EXTRA_STATUS
			= "zennolor.music.classic.PlaylistManager.extra.STATUS";

	// extras to hold passed array XML resource ids in an Intent for an
	// ACTION_EXPAND action
	private static final String EXTRA_FILES_RES_ID
			= "zennolor.music.classic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
			= "zennolor.music.classic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= "zennolor.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
			= "zennolor.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// playlist to store the most recently created playlist
	private static Playlist currentPlaylist;

	// provides access to procedures and elements used to expand a given
	// playlist
	private volatile PlaylistExpander expander;

	// status of the last operation this service conducted
	private volatile PlaylistStatus status;

	/**
	 * Holds the storage object of the most recent load or save. Each loadPlaylist and savePlaylist
	 * call replaces it, so a cancel or onDestroy reaches only the latest one.
	 */
	private volatile PlaylistStorage store;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
	 * hence volatile. Nothing in this class clears it, so once set, every later LOAD and EXPAND
	 * handled by this instance reports a cancellation.
	 */
	private volatile boolean cancelRequested;


	/**
	 * Constructor for the class. Names the worker thread and sets the initial
	 * status.
	 */
	public Audio66954_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio66954_PlaylistManager");
		// Only the field is set here; the stored preference keeps whatever an earlier instance
		// wrote. broadcastError reads this field, so it must not be null.
		status = PlaylistStatus.UNKNOWN;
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
	 * @param pFilename The name of the file to load
	 * @param pMaxAgeInMs The threshold age for a playlist with which to reload.
	 *     Any playlist older than this threshold is discarded
	 *
	 * @return The loaded playlist or a null object if nothing was loaded
	 */
	private Playlist loadPlaylist(final String pFilename,
	                              final long pMaxAgeInMs)
	{
		// Stays null unless a fresh file is read and converted. Every other path returns null and
		// leaves the reason in the status.
		Playlist playlist = null;

		// try loading the stored playlist
		store = new PlaylistStorage();
		if (store != null)
		{
			try
			{
				// The clock is read before the file is read, so time spent reading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				store.load(this, pFilename);
				// A cancelled read leaves the status as the caller set it, normally LOADING; a
				// failed read that does not throw sets ERROR_LOADING.
				if (!store.isCancelled() && !store.hasFailed())
				{
					// With the default maximum of 86,400,000 ms, a file written 25 hours ago has
					// an age of 90,000,000 ms and is STALE. One written 23 hours ago has an age of
					// 82,800,000 ms and is FRESH. A maximum of zero or less turns the age check
					// off.
					final long ageInMs = now - store.timestamp;
					// a stored playlist older than the maximum age (or with a
					// timestamp in the future) is not used
					if (pMaxAgeInMs > 0 && (ageInMs < 0 || ageInMs > pMaxAgeInMs))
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
			catch (final FileNotFoundException pEx)
			{
				// This clause must stay before the IOException one because FileNotFoundException
				// is a subclass of it; the reverse order does not compile.
				this.setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (final IOException pEx)
			{
				pEx.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist; // null or loaded
	}

	/**
	 * Reads the status written by setStatus from any component, without needing a running
	 * instance. Returns UNKNOWN when nothing has been stored yet. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper pContextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = pContextWrapper
				.getSharedPreferences(
						Audio66954_PlaylistManager.CLASSNAME, Context.MODE_PRIVATE);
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
	 * @param pPlaylist the playlist to make current
	 */
	static void setCurrentPlaylist(final Playlist pPlaylist)
	{

		// The field is static, so the playlist set here is shared by every instance in the process
		// and survives onDestroy.
		currentPlaylist = pPlaylist;
	}


	/**
	 * Saves the playlist to a file using the PlaylistStorage class. If the
	 * playlist or the filename is missing, the save fails and an error is
	 * broadcast.
	 *
	 * @param pPlaylist A Playlist object to be saved to the disk
	 * @param pFilename The name of the file to save to
	 */
	private void savePlaylist(final Playlist pPlaylist,
	                          final String pFilename)
	{
		if (pPlaylist != null && pFilename != null && !"".equals(pFilename))
		{
			// save the playlist to a file with the given name
			this.setStatus(PlaylistStatus.SAVING);
			// The new store replaces the field, so a cancel from onStartCommand now targets this
			// write. onDestroy leaves it alone because the status is SAVING.
			store = new PlaylistStorage(pPlaylist);
			if (store == null)
			{
				return;
			}
			try
			{
				store.save(this, pFilename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, pFilename);
				this.sendBroadcast(broadcast);
				return;

			}
			catch (final IOException pEx)
			{
				pEx.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(pFilename, null);
	}


	/**
	 * Sets the field first, then writes the same name under "STATUS" in the preferences named
	 * CLASSNAME. commit writes synchronously, so getStoredStatus sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus pStatus)
	{
		// store the current status within this object and also store it in the
		// SharedPreferences so that it can be accessed from outside this class
		status = pStatus;
		final SharedPreferences prefs = this
				.getSharedPreferences(
						Audio66954_PlaylistManager.CLASSNAME, Context.MODE_PRIVATE);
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
	 * Sends BROADCAST_ERROR carrying the current status field, so callers set the error status
	 * first. The filename and playlist id extras are added only when not null; receivers must
	 * treat both as optional.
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
		// The stored status outlives the operation, so this reports the last status written, not
		// proof that work is still running.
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
			// A store that has already finished is left untouched. The condition above skips this
			// while the status is SAVING, so a write in progress is not cut short.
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
							// The static field is replaced before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist gets the loaded playlist.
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
						// Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcast);
					}
				}
				else
				{
					// Reached for a missing or empty filename; nothing is read.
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
					// Captured before expanding, so error broadcasts name the input playlist even
					// when expansion yields nothing.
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
					// Each id defaults to 0 when its extra is absent. getStringArray throws
					// Resources.NotFoundException for an id that is not a string-array resource,
					// so callers supply all four.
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
					// Checked once before expansion starts. A cancel arriving later is seen
					// through expander.isCancelled below.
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
					// Cancellation takes precedence over a built result: the result is dropped and
					// currentPlaylist keeps the input playlist.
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
							// Replaced before broadcasting, so receivers see the expanded
							// playlist. It also becomes the input of the next EXPAND.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.getId());
							this.sendBroadcast(broadcast);
						}

						// save the playlist as designated by the
						// EXTRA_SAVE_AFTER_EXPANDING
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so the stored status moves on to
							// SAVING and then SAVED or ERROR_SAVING. A failed save sends an error
							// broadcast after the success one.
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
					// With no current playlist to expand, the error broadcast carries neither a
					// filename nor a playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set before the call, so the status reads SAVING even when savePlaylist rejects a
				// null playlist or filename and goes straight to ERROR_SAVING.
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
			// Handled here on the main thread because onHandleIntent runs queued intents one at a
			// time. A cancel handled there would wait until the work it should stop had already
			// finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if (store != null)
				{
					store.state = CancelState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which also cancels running storage and
				// expansion work.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued. onHandleIntent receives it later and does nothing
		// with it.
		return super.onStartCommand(pIntent, pFlags, pStartId);
	}
}
