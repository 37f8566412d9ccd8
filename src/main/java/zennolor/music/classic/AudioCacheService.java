/*
 * Keeps an in-memory map of audio cache entries, forwards every CacheStore call to it, and hands
 * downloading, saving and loading to separate services started with intents. Those services report
 * back by broadcast to the three nested receivers, which update the map and the saving/loading
 * fields and then rebroadcast under the AudioCache actions. Saving and loading of whole cache
 * files are tracked by savingFile, loadingFile and queuedFile: loadOrQueue saves the current file
 * first, and the saver receiver loads the queued file once that save ends. Receivers are
 * registered in onCreate and removed in onDestroy, which also saves the current cache file.
 */
package zennolor.music.classic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	CacheListener listener;
	/**
	 * Replaced by the map carried in a LOADED broadcast and set to null in onDestroy, which is why
	 * every delegating method checks it for null.
	 */
	CacheStore cache = new AudioCacheMap();
	/**
	 * Name of the file the current map was loaded from; set only on a successful load, and empty
	 * means no file has been loaded yet.
	 */
	String cacheFileName = "";
	
	/**
	 * File waiting to be loaded once the save in progress ends; empty when nothing is waiting.
	 */
	String queuedFile = "";
	boolean saving;
	boolean loading;
	/**
	 * The names matter more than the flags: a repeat request for the file already being saved or
	 * loaded is dropped, and result broadcasts naming any other file are ignored.
	 */
	String savingFile, loadingFile;
	
	/**
	 * On API 33 and later the receiver is registered as not exported, so other apps cannot deliver
	 * these actions to it; older versions lack that flag and use the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33)
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(receiver, filter);
	}
	
	/**
	 * Sends the whole map to AudioCacheSaver as a parcelable extra, so cache must be an
	 * AudioCacheMap or the cast fails. savingFile stays set until the saver receiver gets SAVED,
	 * CANCELLED or ERROR for that name.
	 */
	private void saveCache(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null)
			return;
		// A second save of the same name while one is running is dropped rather than started
		// twice.
		if (fileName.equals(savingFile))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("sampledev.music.classic.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("sampledev.music.classic.extra.FILENAME", fileName);
		saving = true;
		savingFile = fileName;
		this.startService(intent);
	}
	
	@Override
	public final CacheItem getItem(String file) {
		// Each delegate falls back to an empty or default value once onDestroy has cleared cache.
		return cache != null ? cache.getItem(file) : CacheItem.empty();
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}
	
	@Override
	public final void setProgress(String file, int progress) {
		if (cache != null)
			cache.setProgress(file, progress);
	}
	
	@Override
	public final void setProgress(String file, int progress, CacheStatus updateIfNotEqualsTo) {
		if (cache != null)
			cache.setProgress(file, progress, updateIfNotEqualsTo);
	}
	
	@Override
	public final void setStatus(String file, CacheStatus status) {
		if (cache != null)
			cache.setStatus(file, status);
	}
	
	@Override
	public final void setFilePath(String file, String path) {
		if (cache != null)
			cache.setFilePath(file, path);
	}
	
	@Override
	public final void setDownloaded(String file, boolean downloaded) {
		if (cache != null)
			cache.setDownloaded(file, downloaded);
	}

	@Override
	public final boolean contains(String file) {
		return cache != null ? cache.contains(file) : false;
	}
	
	@Override
	public final boolean isCached(String file) {
		return cache != null ? cache.isCached(file) : false;
	}
	
	@Override
	public final CacheStatus getStatus(String file) {
		return cache != null ? cache.getStatus(file) : CacheStatus.NONE;
	}
	
	@Override
	public final String getFilePath(String fileName) {
		return cache != null ? cache.getFilePath(fileName) : "";
	}
	
	@Override
	public final String getLocalName(String fileName) {
		return cache != null ? cache.getLocalName(fileName) : "";
	}
	
	@Override
	public final String generatePath(String fileName) {
		return cache != null ? cache.generatePath(fileName) : "";
	}

	/**
	 * Returns true when the file is already present (after broadcasting ALREADY_IN_CACHE) or when
	 * a download was started. Returns false for a null or empty name, a missing map or no network.
	 */
	public final boolean downloadAudio(final String fromFile, boolean overwrite, boolean autoplay) {
		if (cache == null || fromFile == null || fromFile.length() <= 0)
			return false;
		// An entry marked cached whose file has gone from disk falls through and is downloaded
		// again.
		if (!overwrite && cache.isCached(fromFile)) {
			String path = cache.getFilePath(fromFile);
			if (new File(path).exists()) {
				cache.setStatus(fromFile, CacheStatus.READY);
				Intent intent = new Intent();
				intent.setAction("sampledev.music.classic.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("sampledev.music.classic.extra.FROM_URI", fromFile);
				intent.putExtra("sampledev.music.classic.extra.TO_PATH", path);
				intent.putExtra("sampledev.music.classic.extra.AUTOPLAY", autoplay);
				this.sendBroadcast(intent);
				return true;
			}
		}
		// The network check comes after the cache check, so files already on disk are served
		// offline.
		if (!NetworkUtil.isConnected())
			return false;
		cache.setStatus(fromFile, CacheStatus.QUEUED);
		// The directory is created before the downloader runs so it can write to the generated
		// path.
		File dir = new File(cache.getCacheDirectory());
		dir.mkdirs();
		String path = cache.generatePath(fromFile);
		// The path is stored in the entry first and then read back for TO_PATH, so the map and the
		// downloader agree on the target file.
		cache.setFilePath(fromFile, path);
    	Intent intent = new Intent(this, FileDownloader.class);
    	intent.putExtra("sampledev.music.classic.extra.FROM_URI", fromFile);
    	intent.putExtra("sampledev.music.classic.extra.TO_PATH", cache.getFilePath(fromFile));
    	intent.putExtra("sampledev.music.classic.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("sampledev.music.classic.extra.AUTOPLAY", autoplay);
		intent.putExtra("sampledev.music.classic.extra.OVERWRITE", false);
		ArrayList<String> unacceptableTypes = new ArrayList<String>();
		unacceptableTypes.add("text/html");
		intent.putStringArrayListExtra(
				"sampledev.music.classic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
    	this.startService(intent);
		return true;
	}

	/**
	 * Returns false for a bad name or an entry not marked cached, and true otherwise, even when
	 * the stored path is empty and nothing is done. An existing file is removed in the background
	 * by FileDeleteTask, whose callback gets the service, key and path.
	 */
	public final boolean deleteAudio(final String fromFile) {
		if (cache == null || fromFile == null || fromFile.length() <= 0)
			return false;
		if (!cache.isCached(fromFile))
			return false;
		String path = cache.getFilePath(fromFile);
		if (path != null && path.length() > 0) {
			if (new File(path).exists()) {
				FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback(this, fromFile, path));
				task.execute(path);
			} else {
				// The file is already gone, so the entry is just marked not downloaded and READY
				// without a delete task.
				cache.setDownloaded(fromFile, false);
				cache.setStatus(fromFile, CacheStatus.READY);
			}
		}
		return true;
	}

    /**
     * The broadcast helpers below rebroadcast results under the AudioCache actions with the
     * default category. The three ERROR variants share one action and differ only in their extras.
     */
    final void broadcastSaved(String fileName) {
    	final Intent intent = new Intent();
		intent.setAction("sampledev.music.classic.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("sampledev.music.classic.extra.FILENAME", fileName);
		sendBroadcast(intent);
    }
    
    final void broadcastLoaded(String fileName) {
    	final Intent intent = new Intent();
		intent.setAction("sampledev.music.classic.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("sampledev.music.classic.extra.FILENAME", fileName);
		sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(String fromFile, String path, boolean isAutoplay) {
    	final Intent intent = new Intent();
		intent.setAction("sampledev.music.classic.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("sampledev.music.classic.extra.FROM_URI", fromFile);
		intent.putExtra("sampledev.music.classic.extra.TO_PATH", path);
		intent.putExtra("sampledev.music.classic.extra.AUTOPLAY", isAutoplay);
		sendBroadcast(intent);
    }
    
    final void broadcastDownloading(String fromFile, String path) {
    	final Intent intent = new Intent();
		intent.setAction("sampledev.music.classic.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("sampledev.music.classic.extra.FROM_URI", fromFile);
		intent.putExtra("sampledev.music.classic.extra.TO_PATH", path);
		sendBroadcast(intent);
    }

    /**
     * The status is sent by enum name, so a receiver can turn it back with CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String fileName, CacheStatus status) {
    	final Intent intent = new Intent();
		intent.setAction("sampledev.music.classic.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("sampledev.music.classic.extra.STATUS", status.name());
		intent.putExtra("sampledev.music.classic.extra.FILE", fileName);
		sendBroadcast(intent);
    }
    
    final void broadcastErrorFile(String fileName) {
    	final Intent intent = new Intent();
		intent.setAction("sampledev.music.classic.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("sampledev.music.classic.extra.FILE", fileName);
		sendBroadcast(intent);
    }

	final void broadcastCancelled(String fileName) {
		final Intent intent = new Intent();
    	intent.setAction("sampledev.music.classic.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("sampledev.music.classic.extra.FILENAME", fileName);
		sendBroadcast(intent);
    }

    final void broadcastError() {
    	final Intent intent = new Intent();
    	intent.setAction("sampledev.music.classic.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("sampledev.music.classic.extra.FILE", "");
		// The file extra is empty here, so listeners cannot tell which file failed.
		sendBroadcast(intent);
    }
    
    final void broadcastDeleted(String fromFile, String path) {
    	final Intent intent = new Intent();
    	intent.setAction("sampledev.music.classic.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("sampledev.music.classic.extra.FROM_URI", fromFile);
		intent.putExtra("sampledev.music.classic.extra.TO_PATH", path);
		sendBroadcast(intent);
    }
    
    final void broadcastErrorMessage(String fromFile, String errorMessage) {
    	final Intent intent = new Intent();
    	intent.setAction("sampledev.music.classic.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("sampledev.music.classic.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("sampledev.music.classic.extra.FILE", fromFile);
		sendBroadcast(intent);
    }

	/**
	 * Only the file name goes to AudioCacheLoader; the loaded map comes back in the LOADED
	 * broadcast handled by AudioCacheLoaderReceiver.
	 */
	final void loadCache(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null)
			return;
    	if (fileName.equals(loadingFile))
    		return;
    	Intent intent = new Intent(this, AudioCacheLoader.class);
    	intent.putExtra("sampledev.music.classic.extra.FILENAME", fileName);
    	loading = true;
    	loadingFile = fileName;
    	this.startService(intent);
    	// Clearing a matching queue entry keeps the same file from being loaded a second time when
    	// a save ends.
    	if (fileName.equals(queuedFile))
    		queuedFile = "";
    }

	/**
	 * Three cases: with no file loaded yet the named file is loaded at once; for the file already
	 * loaded nothing happens and the queue is cleared; for a different file the current one is
	 * saved first. Example: with cacheFileName "a.dat", a call with "b.dat" sets queuedFile to
	 * "b.dat" and saves "a.dat", and the SAVED broadcast for "a.dat" then loads "b.dat".
	 */
	public final void loadOrQueue(String fileName) {
    	if (fileName == null || fileName.length() <= 0)
    		return;
		if (cacheFileName == null || cacheFileName.length() == 0)
			loadCache(fileName);
		else if (!fileName.equals(cacheFileName)) {
			// save the current cache first; the queued file is loaded when saving ends
			queuedFile = fileName;
			saveCache(cacheFileName);
		} else {
			queuedFile = "";
			return;
		}
	}
	
	/**
	 * Only an entry in DOWNLOADING sends CANCEL to FileDownloader; QUEUED entries and every other
	 * status are left unchanged.
	 */
	public final void cancelDownload(final String fromFile) {
		if (cache == null || fromFile == null || fromFile.length() <= 0)
			return;
		final CacheStatus status = cache.getStatus(fromFile);
		if (status == CacheStatus.QUEUED)
			return;
		if (status == CacheStatus.DOWNLOADING) {
	    	Intent intent = new Intent("sampledev.music.classic.FileDownloader.action.CANCEL", null, 
	    			getApplicationContext(), FileDownloader.class);
	    	intent.putExtra("sampledev.music.classic.extra.FROM_URI", fromFile);
	    	startService(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is created for each bind.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind on later binds instead of onBind.
		return true;
	}

	@Override
	public void onCreate() {
		// A null map or the shared DEFAULT_CACHE is replaced, so the listener set next goes on a
		// map owned by this service.
		if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE)
			cache = new AudioCacheMap();
		cache.setListener(new ServiceCacheListener(this));
		// Each receiver is registered only if it is not registered already, so repeated onCreate
		// calls do not register twice.
		if (downloaderReceiver == null) {	
			IntentFilter filter = new IntentFilter("sampledev.music.classic.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("sampledev.music.classic.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("sampledev.music.classic.FileDownloader.broadcast.CANCELLED");
			filter.addAction("sampledev.music.classic.FileDownloader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloaderReceiver = new FileDownloaderReceiver(this);
	    	if (downloaderReceiver != null)
	    		registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {	
			IntentFilter filter = new IntentFilter("sampledev.music.classic.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("sampledev.music.classic.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("sampledev.music.classic.AudioCacheSaver.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	saverReceiver = new AudioCacheSaverReceiver(this);
	    	if (saverReceiver != null) {
	    		registerAppReceiver(saverReceiver, filter);
	    		// Saving state is reset on registration so an old savingFile cannot block the
	    		// first save.
	    		saving = false;
	    		savingFile = "";
	    	}
		}
		if (loaderReceiver == null) {	
			IntentFilter filter = new IntentFilter("sampledev.music.classic.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("sampledev.music.classic.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("sampledev.music.classic.AudioCacheLoader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	loaderReceiver = new AudioCacheLoaderReceiver(this);
	    	if (loaderReceiver != null) {
	    		registerAppReceiver(loaderReceiver, filter);
	    		loading = false;
	    		loadingFile = "";
	    	}
		}
	}

	@Override
	public void onDestroy() {
		// Saving and loading state is cleared while unregistering, before saveCache runs, so a
		// save of the same name still in progress does not make the final save get dropped as a
		// duplicate.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// The final save copies the map into the intent before cache is cleared, but its result
		// broadcast arrives after the saver receiver has been removed.
		saveCache(cacheFileName);
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing FILENAME extra for SAVE_CACHE or LOAD_CACHE falls back to
		// "sampledev.music.classic_cache.dat". START and SET_ITEM do nothing beyond starting the
		// service.
		String action = intent.getAction();
        if (action.equals("sampledev.music.classic.AudioCache.action.START")) {
        	// nothing to do
        } else if (action.equals("sampledev.music.classic.AudioCache.action.SAVE_CACHE")) {
        	String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
        	if (fileName == null || fileName.length() == 0)
        		fileName = "sampledev.music.classic_cache.dat";
        	saveCache(fileName);
        } else if (action.equals("sampledev.music.classic.AudioCache.action.LOAD_CACHE")) {
        	String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
        	if (fileName == null || fileName.length() == 0)
        		fileName = "sampledev.music.classic_cache.dat";
        	loadCache(fileName);
        } else if (action.equals("sampledev.music.classic.AudioCache.action.SET_ITEM")) {
        	// nothing to do
        } else if (action.equals("sampledev.music.classic.AudioCache.action.DOWNLOAD")) {
        	String fromFile = intent.getStringExtra("sampledev.music.classic.extra.FROM_URI");
	    	boolean overwrite = intent.getBooleanExtra("sampledev.music.classic.extra.OVERWRITE", false);
	    	boolean autoplay = intent.getBooleanExtra("sampledev.music.classic.extra.AUTOPLAY", false);
	    	this.downloadAudio(fromFile, overwrite, autoplay);
        } else if (action.equals("sampledev.music.classic.AudioCache.action.DELETE")) {
        	String fromFile = intent.getStringExtra("sampledev.music.classic.extra.FROM_URI");
	    	this.deleteAudio(fromFile);
        }
        // START_NOT_STICKY means Android does not restart the service after killing it unless
        // intents are still pending.
        return START_NOT_STICKY;
	}

	/**
	 * Turns FileDownloader broadcasts into status changes on the map and AudioCache broadcasts.
	 * Broadcasts for names that are missing or not in the map are ignored.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("sampledev.music.classic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromFile = intent.getStringExtra("sampledev.music.classic.extra.FROM_URI");
				if (fromFile == null || fromFile.length() <= 0)
					return;
				if (!service.cache.contains(fromFile))
					return;
				String path = intent.getStringExtra("sampledev.music.classic.extra.TO_PATH");
				service.cache.setStatus(fromFile, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(fromFile, path);
			}
			if ("sampledev.music.classic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromFile = intent.getStringExtra("sampledev.music.classic.extra.FROM_URI");
				if (fromFile == null || fromFile.length() <= 0)
					return;
				if (!service.cache.contains(fromFile))
					return;
				String path = intent.getStringExtra("sampledev.music.classic.extra.TO_PATH");
				service.cache.setDownloaded(fromFile, true);
				// Marks the entry downloaded and then sets DOWNLOADED; the autoplay flag from the
				// request is passed on unchanged.
				service.cache.setStatus(fromFile, CacheStatus.DOWNLOADED);
				boolean isAutoplay = intent.getBooleanExtra("sampledev.music.classic.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromFile, path, isAutoplay);
			} else if ("sampledev.music.classic.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromFile = intent.getStringExtra("sampledev.music.classic.extra.FROM_URI");
				if (fromFile == null || fromFile.length() <= 0)
					return;
				if (!service.cache.contains(fromFile))
					return;
				// A cancel only changes the status and sends no AudioCache broadcast from here.
				service.cache.setStatus(fromFile, CacheStatus.CANCELLED);
			} else if ("sampledev.music.classic.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromFile = intent.getStringExtra("sampledev.music.classic.extra.FROM_URI");
				if (fromFile == null || fromFile.length() <= 0)
					return;
				if (!service.cache.contains(fromFile))
					return;
				service.cache.setStatus(fromFile, CacheStatus.ERROR);
				String errorMessage = intent.getStringExtra("sampledev.music.classic.extra.ERROR_MESSAGE");
				// With a non-empty message the error names the file; otherwise the generic error
				// goes out with an empty file name.
				if (errorMessage != null && errorMessage.length() > 0)
					service.broadcastErrorMessage(fromFile, errorMessage);
				else
					service.broadcastError();
			}
		}
	}

	/**
	 * All three saver outcomes clear the saving state and then load any queued file, so a failed
	 * or cancelled save still leads to the queued load. Results for names other than savingFile
	 * are ignored.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("sampledev.music.classic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
				// Comparing with savingFile drops late results from a save that is no longer the
				// one being tracked.
				if (fileName == null || !fileName.equals(service.savingFile))
					return;
				service.broadcastSaved(fileName);
				service.saving = false;
				service.savingFile = "";
				if (service.queuedFile != null && service.queuedFile.length() > 0) {
					service.loadCache(service.queuedFile);
					service.queuedFile = "";
				}
			} else if ("sampledev.music.classic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
				if (fileName == null || !fileName.equals(service.savingFile))
					return;
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.savingFile = "";
				if (service.queuedFile != null && service.queuedFile.length() > 0) {
					service.loadCache(service.queuedFile);
					service.queuedFile = "";
				}
			} else if ("sampledev.music.classic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
				if (fileName == null || !fileName.equals(service.savingFile))
					return;
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.queuedFile != null && service.queuedFile.length() > 0) {
					service.loadCache(service.queuedFile);
					service.queuedFile = "";
				}
			}
		}
	}

	/**
	 * On LOADED, replaces the service's map with the one carried in the broadcast and records its
	 * file name; CANCELLED and ERROR keep the previous map and cacheFileName.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("sampledev.music.classic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
				if (fileName == null || !fileName.equals(service.loadingFile))
					return;
				service.cacheFileName = fileName;
				// From here on every CacheStore call on the service goes to this newly loaded map.
				service.cache = intent.<AudioCacheMap>getParcelableExtra("sampledev.music.classic.extra.AUDIO_CACHE");
				if (fileName.equals(service.queuedFile))
					service.queuedFile = "";
				// The new map gets its own listener, since the listener of the map it replaces
				// does not carry over.
				service.cache.setListener(new CacheUpdateListener(this));
				service.broadcastLoaded(fileName);
				service.loading = false;
				service.loadingFile = "";
			} else if ("sampledev.music.classic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
				if (fileName == null || !fileName.equals(service.loadingFile))
					return;
				service.broadcastCancelled(fileName);
				service.loading = false;
				service.loadingFile = "";
			} else if ("sampledev.music.classic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("sampledev.music.classic.extra.FILENAME");
				if (fileName == null || !fileName.equals(service.loadingFile))
					return;
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
