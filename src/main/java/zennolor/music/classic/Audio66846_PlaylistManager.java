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
 * An {@link IntentService} subclass for loading and saving finalised
 * {@link Playlist}s, and for expanding {@code StubPlaylist}s into
 * {@code Playlist}s. Only one {@code Playlist} can be loaded into or exist in
 * the hosting process at any one time, and only one Intent can be handled at
 * any one time.
 */
public class Audio66846_PlaylistManager extends IntentService {
	
	// Constants.

	public static final String ACTION_LOAD = "exampledev.music.classic.Audio66846.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "exampledev.music.classic.Audio66846.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "exampledev.music.classic.Audio66846.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "exampledev.music.classic.Audio66846.PlaylistManager.action.SAVE";

	/**
	 * This is 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
	 */
	public static final int DEFAULT_MAX_AGE = 86400000;

	public static final String BROADCAST_ERROR = "exampledev.music.classic.Audio66846.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "exampledev.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "exampledev.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "exampledev.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "exampledev.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"exampledev.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "exampledev.music.classic.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"exampledev.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"exampledev.music.classic.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
			"exampledev.music.classic.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"exampledev.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "exampledev.music.classic.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID =
			"exampledev.music.classic.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"exampledev.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// SharedPreferences file shared between this class and its containing process.
	private static final String PLAYLIST_MANAGER_PREFS = "exampledev.music.classic.Audio66846" +
			".PlaylistManager";

	// Used as a key for saving the Playlist status to the Preferences file.
	private static final String PLAYLIST_STATUS = "STATUS";


	// Members - Objects.

	// The Playlist held by the hosting process (used to share the Playlist with
	// Activities).
	private static Playlist currentPlaylist;


	// Members - Primitives.

	private volatile boolean cancelled;		// Has a cancel Intent been received?


	// Members - Other.

	// An object for reading and writing Playlists to internal storage.
	private volatile PlaylistStorage playlistFile;

	// An object which does the work of expanding StubPlaylists into
	// (ordinary) Playlists.
	private volatile PlaylistExpander expander;

	// The loading or expanding status for the current Playlist.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	// ____________________________________________________________________
	//
	// Methods and associated functionality.
	// ____________________________________________________________________

	// ANDROID-SPECIFIC METHODS AND ASSOCIATED FUNCTIONALITY

	/**
	 * Creates an IntentService. Invoked by the system when the service is
	 * first created.
	 */
	public Audio66846_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio66846_PlaylistManager");

	}


	/**
	 * Allows other components to get the {@code Playlist} held by the hosting
	 * process.
	 *
	 * @return The {@code Playlist} held by the hosting process.
	 */
	static Playlist getPlaylist() {
		// This is null until a load or expansion succeeds or setPlaylist() is called. It is shared
		// by every component in the process.
		return Audio66846_PlaylistManager.currentPlaylist;

	}


	/**
	 * Loads a {@code Playlist} from internal storage into memory.
	 *
	 * @param playlistName The name of the {@code Playlist} file to load.
	 * @param maxAgeMillis The maximum age in milliseconds that a {@code
	 * 		Playlist} file is allowed to have if it is to be usable.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {
		long lastModified;
		long now;
		long age;
		Playlist loadedPlaylist = null;

		// Create an object for creating and reading the Playlist file.
		playlistFile = new PlaylistStorage();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// its age.
				now = System.currentTimeMillis();
				// If storage reports a cancel, the status is left as the caller set it, and a
				// failure sets ERROR_LOADING; either way null is returned.
				playlistFile.load(this, playlistName);

				// Don't try to use a failed or cancelled Playlist.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

					// Check whether the Playlist file is too old to be used.
					lastModified = playlistFile.timestamp;
					age = now - lastModified;
					// A non-positive maxAgeMillis turns the age check off. A negative age means
					// the file's timestamp is later than now, and that is treated as stale too.
					// Example: now 100000 and timestamp 40000 give an age of 60000, which is stale
					// for a limit of 50000 and fresh for 86400000.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);

					} else {

						// Get the Playlist from the object into which it was
						// loaded by PlaylistStorage.
						loadedPlaylist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;

	}


	/**
	 * Reads the current {@code PlaylistStatus} value from {@code
	 * SharedPreferences}.
	 *
	 * @param context For accessing the {@code Context} of the calling
	 * 		component.
	 * @return The current {@code PlaylistStatus} value.
	 *
	 * The status is stored in {@code SharedPreferences} so that it can be read
	 * by other components.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Reads the same private preferences file that setStatus writes, so any component of the
		// app can poll the status without a service instance.
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant. An absent key yields UNKNOWN.
				result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;

	}


	/**
	 * Allows other components to set the {@code Playlist} held by the hosting
	 * process.
	 *
	 * @param playlist The {@code Playlist} to be held by the hosting process.
	 */
	static void setPlaylist(Playlist playlist) {
		Audio66846_PlaylistManager.currentPlaylist = playlist;

	}


	/**
	 * Saves a {@code Playlist} to internal storage.
	 *
	 * @param playlist The {@code Playlist} to save.
	 * @param fileName The name of the {@code Playlist} file to save.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		Intent broadcast;	// Intent used for broadcasting the Playlist save.

		// Prepare and save the Playlist.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// Reached only with a non-null Playlist and a non-empty name. Anything else falls
			// through to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistStorage(playlist);

			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, fileName);

				// Tell any listeners that the Playlist has been saved.
				setStatus(PlaylistStatus.SAVED);
				broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcast);
				// Returning here keeps the error status and error broadcast below for invalid
				// input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();	// For debugging.
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);

	}


	/**
	 * Sets the current {@code PlaylistStatus} value for the {@code Playlist}
	 * handled by this {@code PlaylistManager} class.
	 *
	 * @param status The current {@code PlaylistStatus} value for the {@code
	 * 		Playlist} handled by this {@code PlaylistManager} class.
	 *
	 * The status is stored in {@code SharedPreferences} so that it can be read
	 * by other components.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the not-loaded broadcast read it for
		// EXTRA_STATUS.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}

	}


	/**
	 * Broadcasts a {@code PlaylistManager} error message.
	 *
	 * @param filename The name of the {@code Playlist} file that is in
	 * 		question.
	 * @param playlistId The ID belonging to the {@code Playlist} that is in
	 * 		question.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so this carries the reason for the error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}


	/**
	 * A convenience method, meant to be called by other components to
	 * determine whether this {@code IntentService} is in the state of being
	 * asked to expand a {@code StubPlaylist} or is in the process of
	 * expanding one.
	 *
	 * @param context The calling component's {@code Context}.
	 * @return {@code true} if this {@code IntentService} is busy expanding a
	 * 		{@code StubPlaylist} or being asked to start an expansion, or
	 * 		{@code false} if it is either waiting for an expansion Intent or
	 * 		whatever it is currently handling is not an expansion.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the last status written by setStatus, so it reports the most recent step of
		// whichever service instance wrote it.
		return readStatus(context) == PlaylistStatus.EXPANDING;

	}


	/**
	 * A convenience method, meant to be called by other components to
	 * determine whether this {@code IntentService} is in the state of being
	 * asked to load a {@code Playlist} or to expand a {@code StubPlaylist},
	 * or is in the process of loading a {@code Playlist} or expanding a
	 * {@code StubPlaylist}.
	 *
	 * @param context The calling component's {@code Context}.
	 * @return {@code true} if this {@code IntentService} is busy loading or
	 * 		expanding a {@code Playlist} or being asked to start a load or
	 * 		expansion, or {@code false} if it is either waiting for a load or
	 * 		expansion Intent or whatever it is currently processing is not a
	 * 		load or expansion.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;		// `this` class's `Playlist` status.

		status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

	}


	/**
	 * A convenience method, meant to be called by other components to
	 * determine whether this {@code IntentService} is in the state of being
	 * asked to save the {@code Playlist} held by the hosting process or to
	 * expand a {@code StubPlaylist} and then save the resulting {@code
	 * Playlist}, or is in the process of saving the currently-held {@code
	 * Playlist} or expanding a {@code StubPlaylist} followed by saving.
	 *
	 * @param context The calling component's {@code Context}.
	 * @return {@code true} if this {@code IntentService} is busy saving or
	 * 		expanding and saving a playlist, or being asked to start a save or
	 * 		an expansion followed by a save, or {@code false} if it is either
	 * 		waiting for a save or expansion Intent or whatever it is currently
	 * 		processing is not a save or expansion.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;		// `this` class's `Playlist` status.

		status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

	}


	/**
	 * Initialises the hosting {@code Service} instance before any other
	 * methods are called. Invoked by the system when the {@code Service} is
	 * first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

	}


	/**
	 * Invoked by the system when the hosting {@code Service} instance is
	 * being destroyed. Does cleanup.
	 */
	@Override
	public void onDestroy() {

		// Abort any incomplete Playlist load (unless a save is in progress)
		// and any unfinished expansion.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			// Only reached while the status is not SAVING, so a save that has already started is
			// left to finish.
			playlistFile.state = CancelState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();

	}


	/**
	 * Processes a request for the current {@code Playlist} to be changed, or
	 * one of the other actions defined in this {@code IntentService}'s public
	 * static constants.
	 *
	 * @param intent The Intent associated with a particular request for action
	 * 		by this {@code IntentService}.
	 *
	 * Currently, the only actions supported by this {@code IntentService} are
	 * {@code ACTION_CANCEL}, {@code ACTION_LOAD}, {@code ACTION_EXPAND} and
	 * {@code ACTION_SAVE}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;						// The requested action.
		long maxAge;						// Max acceptable age of `Playlist` file.
		Playlist newPlaylist = null;		// The expanded or loaded `Playlist`.
		Playlist stubPlaylist;				// The held `Playlist` to be expanded.
		String playlistID;					// ID of the `Playlist` to be expanded.
		String playlistFilename;			// Name of file to load or save.
		int filesResId;						// String array resource ID for files.
		int titlesResId;					// String array resource ID for titles.
		int descriptionsResId;				// String array resource ID for descriptions.
		int typesResId;						// String array resource ID for track types.
		boolean save = false;				// Whether to save after expanding.
		Resources resources;				// For getting resources.
		Intent broadcast;					// For broadcasting results.

		// A null Intent is ignored.
		if (intent != null) {
			action = intent.getAction();

			// Handle load Intents.
			if (ACTION_LOAD.equals(action)) {
				// Set before the name is read, so isLoadingOrExpanding() reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The int default widens to long. A sender may pass 0 or less to accept a file of
				// any age.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE);
				if (playlistFilename != null
						&& !"".equals(playlistFilename)) {
					// After loading, cancellation is checked before the result, so a cancelled
					// load reports CANCELLED_LOADING even if a Playlist came back. The expander
					// test uses whatever expander an earlier expand Intent left on this instance.
					newPlaylist = loadPlaylist(playlistFilename, maxAge);

					// Unless the load has been cancelled, broadcast whether
					// the Playlist was loaded.
					if (cancelled || (playlistFile != null
							&& playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);

					} else if (newPlaylist != null) {

						// If the Playlist was successfully loaded, store it
						// and broadcast the fact.
						if (newPlaylist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static Playlist is replaced before the broadcast goes out, so
							// receivers calling getPlaylist() see the new one. A failed or
							// cancelled load leaves the previous Playlist in place.
							Audio66846_PlaylistManager.currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
							sendBroadcast(broadcast);
						}

					} else {

						// There is no valid file containing a saved Playlist
						// to load. Broadcast an Intent for whoever is
						// listening.
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
						sendBroadcast(broadcast);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}

			// Handle expand Intent. The new Playlist is expanded from a
			// StubPlaylist which was previously loaded. Optionally, the
			// `Playlist` can be saved after it has been expanded. After the
			// expansion has been completed successfully, it is broadcast to
			// all listeners.
			else if (ACTION_EXPAND.equals(action)) {
				// Set first, so isExpanding() reports true while the stub is checked and the
				// arrays are read.
				setStatus(PlaylistStatus.EXPANDING);
				newPlaylist = null;
				// Expansion works on the Playlist already held by the process, so a load or
				// setPlaylist() must have put the stub there first.
				stubPlaylist = Audio66846_PlaylistManager.currentPlaylist;

				if (stubPlaylist != null) {
					playlistID = stubPlaylist.getId();
					// A missing extra gives 0, which is never a valid resource ID, so all four
					// array extras must be supplied for getStringArray to succeed.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty name. A null name passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(playlistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					// The flag is set by onStartCommand on the main thread while this runs on the
					// worker thread. The field is volatile so the change is seen here.
					if (!cancelled) {		// If no cancel Intent has been received...
						if (stubPlaylist != null) {
							resources = getResources();
							if (resources != null) {
								expander = new PlaylistExpander(
										stubPlaylist.getId(), stubPlaylist.getName());
								if (expander != null) {
									String[] filesArray = resources.getStringArray(filesResId);
									String[] titlesArray = resources.getStringArray(titlesResId);
									String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									String[] typesArray = resources.getStringArray(typesResId);
									// The stub's entries, titles, descriptions and track types are
									// supplied before the four resource arrays, in that order.
									newPlaylist = expander.from(stubPlaylist.getEntries())
											.with(stubPlaylist.getTitles())
											.with(stubPlaylist.getDescriptions())
											.with(stubPlaylist.getTrackTypes())
											.addTracks(filesArray, titlesArray, descriptionsArray, typesArray)
											.build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, stubPlaylist.getId());
						return;
					}
					// Checked after build(), so a cancel that arrived on the main thread during
					// expansion is reported as CANCELLED_EXPANDING and the result is not
					// published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast so receivers of the expanded broadcast get
							// the new Playlist from getPlaylist(). The stub is no longer held
							// after this.
							Audio66846_PlaylistManager.currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
							sendBroadcast(broadcast);
						}
						if (save) {
							// Runs after the expanded broadcast, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING, with a second broadcast
							// for the save.
							savePlaylist(newPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// Handle save Intent. The held Playlist is saved under the
			// supplied file name.
			else if (ACTION_SAVE.equals(action)) {
				// Set before the name is checked, so pollers see SAVING even when savePlaylist
				// rejects the arguments and switches straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFilename);
			}

			// Handle cancel Intent. Cancelling is done in
			// `onStartCommand()`, so nothing is left to do here.
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	} // onHandleIntent()


	/**
	 * Intercepts the {@code ACTION_CANCEL} {@code Intent} before it is
	 * queued for {@code onHandleIntent()}, in order to cancel a current
	 * load, save or expansion.
	 *
	 * @param intent The canceling {@code Intent}.
	 * @param flags Passed on to the superclass.
	 * @param startId Passed on to the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread before the Intent is queued, so it can interrupt
				// work already under way in onHandleIntent. The flag is never reset on this
				// instance.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Ends the service, so onDestroy runs and Intents still waiting in the queue are
				// not handled.
				stopSelf();
			}
		}
		// The superclass queues the Intent for onHandleIntent, including the cancel Intent, which
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}


} // Audio66846_PlaylistManager
