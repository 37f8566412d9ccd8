/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. LOAD reads a file through PlaylistStorage and publishes it in
 * the static currentPlaylist unless it is older than a maximum age. EXPAND appends tracks from
 * four string-array resources to that published playlist through PlaylistExpander, republishes it
 * and can save it; SAVE writes currentPlaylist to a file. Each step records its PlaylistStatus in
 * a field and in SharedPreferences, which the static query methods read. CANCEL is acted on in
 * onStartCommand, which flags the active storage or expander before the worker checks them.
 */
package zennolor.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66929_PlaylistManager extends IntentService {
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the storage and expander made most recently by the worker; they stay referenced after
	 * the work ends, and volatile lets onStartCommand and onDestroy on the main thread see the
	 * current ones.
	 */
	private volatile PlaylistStorage storage;
	private volatile PlaylistExpander expander;
	/**
	 * Shared by every instance in the process; LOAD and EXPAND replace it only on success, while
	 * EXPAND and SAVE read it, so those need an earlier LOAD, EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio66929_PlaylistManager() {
		super("Audio66929_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	/**
	 * While the status is SAVING the storage is left alone, so a write under way is not marked
	 * cancelled when the service stops; the expander is cancelled in any status.
	 */
	@Override
	public void onDestroy() {
		//Cancel any current activity on both the storage or the expander itself.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && ( (storage.isRunning()) || (storage.isPending()) ))
			    storage.state = CancelState.CANCELLED;
		}
		if (expander != null && ((expander.isRunning()) || (expander.isPending())))
		    expander.cancel();
		super.onDestroy();
	}
	
	
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL reaches the work in progress
	 * rather than waiting behind it in the worker's queue; the intent is still passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Handle cancellation right away, outside the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio66929_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.storage != null)
				    this.storage.state = CancelState.CANCELLED;
				if (this.expander != null)
				    this.expander.cancel();
			    this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, computed in
				// int without overflow; a value of 0 or less switches the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);		
				Playlist playlist = null;
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {                              
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, so a cancellation that arrives mid-load
					// discards whatever was read; the expander test covers one left from an
					// earlier EXPAND.
					if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							//Update playlist State.
							if (playlist != null) {
								//Send message back to calling activity that we have loaded a new playlist.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before sending, so a receiver that calls
								// getCurrentPlaylist on this broadcast already sees the new
								// playlist.
								currentPlaylist = playlist; //Publish it!
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							//Send message back to calling activity that the playlist could not be found.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final String playlistId;
				// Read once so the whole expansion uses one playlist even if currentPlaylist
				// changes meanwhile; when it is null the request ends as ERROR_EXPANDING with no
				// id in the broadcast.
				final Playlist stub = currentPlaylist;
				if (stub != null) {
					playlistId = stub.getId();
					// Missing extras default to 0, so the caller must supply all four string-array
					// resource ids.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the save flag set
					// savePlaylist still runs and reports ERROR_SAVING.
					final boolean saveToFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, stub.getId());
						return;
					} else if (stub != null) {
						//Expand the playlist.
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(stub.getId(), stub.getName());
							if (expander != null) {
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(desc_res_id);
								String[] types = res.getStringArray(track_types_res_id);
								expanded = 
									expander.
										withTracks(stub.getTracks()).
										withDescription(stub.getName()).
										withDescription(stub.getDescription()).
										withCategory(stub.getCategory()).
										addTracks(files, titles, descriptions, types).
											build();
							}
						}
					}
					// A cancelled expansion is reported even when build returned a playlist, which
					// is then neither published nor saved.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							//Send message back to calling activity that we have expanded a playlist.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded; //Publish it.
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
							sendBroadcast(broadcast);
						}
						if (saveToFile)
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio66929_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancellation is already handled in onStartCommand.
			}
		}
	}


	/**
	 * Ends one of two ways: SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error
	 * broadcast carrying the filename, reached by a null playlist, a null or empty name, or an
	 * IOException from save.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        storage = new PlaylistStorage(playlist);
	        if (storage == null)
	        	return;
	        try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				//Send message back to calling activity that we have saved the playlist.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Returns the playlist only when it loaded, did not fail and is fresh; otherwise null, with
	 * the status saying why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when storage was
	 * cancelled.
	 */
	private Playlist loadPlaylist(final String filename, long max_age_ms) {
		Playlist loadedPlaylist = null;
        storage = new PlaylistStorage();
        if (storage != null) {
	        try {                               
	            long now = System.currentTimeMillis();
	            storage.load(this, filename);
	            if (!storage.isCancelled() && !storage.hasFailed()) {
		            // Example with the default limit 86,400,000: a timestamp 90,000,000 ms before
		            // now gives an age over the limit, so STALE; a timestamp after now gives a
		            // negative age, also STALE.
		            long age_ms = now - storage.timestamp;
		            if ((max_age_ms > 0) && ((age_ms < 0L) || (age_ms > max_age_ms))) {
		        	//It is too old.
	            	setStatus(PlaylistStatus.STALE);
		            } else {
		            	loadedPlaylist = storage.getPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		            }
	            } else if (storage.hasFailed()) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException fnfe) {
	        	//Silent fail, the caller is told the playlist was not loaded.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
		return loadedPlaylist;
	}


	/**
	 * The synchronous commit stores the status name under STATUS in a private preferences file, so
	 * the static readers see it from any component and after this instance is gone.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("exampledev.music.classic.Audio66929.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}


	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null, so receivers treat both as optional.
	 */
	private void broadcastError(final String filename, final String playlistid) {
		//Send message back to calling activity that an error has occurred.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		    broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistid != null)
		    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		sendBroadcast(broadcast);
	}
	
	
	/**
	 * Reads the stored status rather than live work, so a status left at EXPANDING by work that
	 * stopped early stays until the next setStatus.
	 */
	static boolean isExpanding(final ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Gives UNKNOWN when no status was ever stored; otherwise valueOf maps the stored name back,
	 * as setStatus writes enum names.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctxt.getSharedPreferences("exampledev.music.classic.Audio66929.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		    status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	/**
	 * Replaces the playlist held by this service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	//Actions.
	private static final String ACTION_LOAD = "exampledev.music.classic.Audio66929.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "exampledev.music.classic.Audio66929.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "exampledev.music.classic.Audio66929.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "exampledev.music.classic.Audio66929.PlaylistManager.action.CANCEL";
	
	//Broadcast actions.
	private static final String BROADCAST_ACTION_ERROR = "exampledev.music.classic.Audio66929.PlaylistManager.broadcast.ERROR";
	/**
	 * LOADED carries the filename, NOT_LOADED the filename and status, EXPANDED the playlist id,
	 * SAVED the filename, and ERROR the status with whichever of filename and id is known.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "exampledev.music.classic.Audio66929.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "exampledev.music.classic.Audio66929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "exampledev.music.classic.Audio66929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "exampledev.music.classic.Audio66929.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	//Extra parameters.
	private static final String EXTRA_FILENAME = "exampledev.music.classic.PlaylistManager.extra.FILENAME"; //For Load and Save.
	private static final String EXTRA_MAX_AGE_MILLISECS = "exampledev.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS"; //For Load.
	private static final String EXTRA_FILES_RES_ID = "exampledev.music.classic.PlaylistManager.extra.FILES_RES_ID"; //For Expand.
	private static final String EXTRA_TITLES_RES_ID = "exampledev.music.classic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "exampledev.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "exampledev.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "exampledev.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	private static final String EXTRA_STATUS = "exampledev.music.classic.PlaylistManager.extra.STATUS"; //For Error.
	private static final String EXTRA_PLAYLIST_ID = "exampledev.music.classic.PlaylistManager.extra.PLAYLIST_ID"; //For Expanded and Error.
}
