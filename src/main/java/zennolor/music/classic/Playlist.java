/*
 * Serializable holder. The stub constructor fixes id and name; PlaylistExpander fills the
 * package-private fields, and the getters read them. The column getters rebuild parallel arrays
 * from tracks, in the same order the resource arrays use.
 */
package zennolor.music.classic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A playlist and its tracks. Components hand a manager a stub made with the id and name alone;
 * PlaylistExpander fills in the rest, and PlaylistStorage writes the whole object.
 */
public class Playlist implements Serializable {
	/**
	 * A fixed serial version keeps PlaylistStorage files readable across compatible class changes;
	 * an incompatible change makes readObject fail.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * One track: its file, title, description and type, as the resource arrays give them.
	 */
	static final class Track implements Serializable {
		private static final long serialVersionUID = 1L;
		final String file, title, description, type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	final String id;
	final String name;
	String description = "";
	/**
	 * getTracks returns this list itself, so callers change the playlist's tracks directly.
	 */
	final List<Track> tracks = new ArrayList<Track>();
	int category;
	long options;
	Direction order = Direction.NONE;
	/**
	 * Both stay null until PlaylistExpander sets them.
	 */
	Date created, modified;
	String cover = "";
	int version;
	int currentTrack;
	long position, playedTime;

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<Track> getTracks() {
		return tracks;
	}

	/**
	 * One column of the tracks: 0 files, 1 titles, 2 descriptions, 3 types, in track order, as the
	 * resource arrays give them.
	 */
	private String[] column(int index) {
		// A new array on each call. For two tracks, column(1) gives their two titles in order, and
		// any index above 2 gives the types.
		String[] column = new String[tracks.size()];
		for (int i = 0; i < column.length; i++) {
			Track track = tracks.get(i);
			column[i] = index == 0 ? track.file : index == 1 ? track.title
					: index == 2 ? track.description : track.type;
		}
		return column;
	}

	public String[] getEntries() {
		return column(0);
	}

	public String[] getTitles() {
		return column(1);
	}

	public String[] getDescriptions() {
		return column(2);
	}

	public String[] getTrackTypes() {
		return column(3);
	}

	public int getCategory() {
		return category;
	}

	public long getOptions() {
		return options;
	}

	public Direction getOrder() {
		return order;
	}

	public Date getCreated() {
		return created;
	}

	public Date getModified() {
		return modified;
	}

	public String getCover() {
		return cover;
	}

	public int getVersion() {
		return version;
	}

	public int getCurrentTrack() {
		return currentTrack;
	}

	public long getPosition() {
		return position;
	}

	public long getPlayedTime() {
		return playedTime;
	}
}
