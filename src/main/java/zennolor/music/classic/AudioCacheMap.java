/*
 * Keeps one entry per URI in a HashMap. A setter creates the entry on first use, while a read of
 * an unknown URI gets a throwaway empty item and leaves the map unchanged. setStatus is the only
 * write that notifies, and only on a real change. writeToParcel and CREATOR share one field order,
 * which the saved files also depend on, so a change to one must be mirrored in the other.
 */
package zennolor.music.classic;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: one CacheItem per source URI. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * One shared empty map; AudioCacheService swaps it for a map of its own on creation.
	 */
	public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Get-or-create used by every setter; reads go through getItem instead, so asking about a URI
	 * never adds it.
	 */
	private CacheItem entry(String file) {
		CacheItem item = items.get(file);
		if (item == null) {
			item = new CacheItem();
			items.put(file, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String file) {
		CacheItem item = items.get(file);
		// A fresh item on each call, so setting fields on it changes nothing in the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * The map has no Context, so it keeps its files in external storage's public Music folder.
	 */
	@Override
	public String getCacheDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
	}

	@Override
	public void setProgress(String file, int progress) {
		entry(file).progress = progress;
	}

	@Override
	public void setProgress(String file, int progress, CacheStatus updateIfNotEqualsTo) {
		// Progress is stored first; the status then goes through setStatus, so the listener fires
		// only if the status actually differs.
		setProgress(file, progress);
		setStatus(file, updateIfNotEqualsTo);
	}

	/**
	 * Adds a missing entry; the listener hears only of a status that differs from the old one.
	 */
	@Override
	public void setStatus(String file, CacheStatus status) {
		CacheItem item = entry(file);
		if (item.status == status)
			return;
		item.status = status;
		if (listener != null)
			listener.onStatusChanged(file, status);
	}

	@Override
	public void setFilePath(String file, String path) {
		entry(file).filePath = path;
	}

	@Override
	public void setDownloaded(String file, boolean downloaded) {
		entry(file).downloaded = downloaded;
	}

	@Override
	public boolean contains(String file) {
		return items.containsKey(file);
	}

	@Override
	public boolean isCached(String file) {
		return getItem(file).downloaded;
	}

	@Override
	public CacheStatus getStatus(String file) {
		return getItem(file).status;
	}

	@Override
	public String getFilePath(String fileName) {
		return getItem(fileName).filePath;
	}

	/**
	 * The file name that the URI's last path segment gives, or "" when it has none.
	 */
	@Override
	public String getLocalName(String fileName) {
		String name = Uri.parse(fileName).getLastPathSegment();
		return name != null ? name : "";
	}

	@Override
	public String generatePath(String fileName) {
		return getCacheDirectory() + "/" + getLocalName(fileName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Layout: an entry count, then for each entry its key, status name, progress, file path,
		// and downloaded as 0 or 1. The status goes by name, so renaming a CacheStatus constant
		// makes older saved caches fail in valueOf.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeString(item.filePath);
			dest.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			// A count of zero or less yields an empty map; a repeated key reuses its entry through
			// entry(), so the later values win.
			for (int i = source.readInt(); i > 0; i--) {
				CacheItem item = map.entry(source.readString());
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.filePath = source.readString();
				item.downloaded = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
