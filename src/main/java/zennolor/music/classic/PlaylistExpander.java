/*
 * Settings go straight into the result Playlist; tracks are collected in two forms, as carried
 * Track objects and as groups of four parallel String columns. build moves the state to RUNNING,
 * copies the carried tracks, then checks and expands each group in order. The tracks end up
 * carried first, then by group in the order the groups were added.
 */
package zennolor.music.classic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Expands a stub playlist. The chain carries the stub's properties and tracks, then appends one
 * track per index of the four resource arrays; build runs on the manager's worker thread, and
 * cancel may arrive from the main thread at any time, after which build returns null.
 */
public class PlaylistExpander {
	/**
	 * volatile, so the worker's per-track isCancelled read sees a cancel written from the main
	 * thread.
	 */
	private volatile CancelState state = CancelState.WAITING;
	private final Playlist result;
	private final List<Playlist.Track> carried = new ArrayList<Playlist.Track>();

	/**
	 * Groups of four columns (files, titles, descriptions, types); from(String[]) opens a group
	 * that the next with(String[]) calls fill, addTracks(files, titles, descriptions, types) adds a
	 * whole one.
	 */
	private final List<String[][]> groups = new ArrayList<String[][]>();

	public PlaylistExpander(String id, String name) {
		result = new Playlist(id, name);
	}

	public PlaylistExpander withTracks(List<Playlist.Track> tracks) {
		if (tracks != null)
			carried.addAll(tracks);
		return this;
	}

	public PlaylistExpander from(String[] files) {
		groups.add(new String[][] { files, null, null, null });
		return this;
	}

	/**
	 * Fills the next empty column of the group that from(String[]) opened.
	 */
	public PlaylistExpander with(String[] column) {
		// Needs a group that is already open: before any from or addTracks, get(-1) throws, and a
		// fifth column on a full group runs past index 3.
		String[][] group = groups.get(groups.size() - 1);
		int i = 1;
		// from(files).with(titles).with(descriptions).with(types) fills indices 1, 2 and 3 in
		// turn.
		while (group[i] != null)
			i++;
		group[i] = column;
		return this;
	}

	public PlaylistExpander withDescription(String description) {
		result.description = description;
		return this;
	}

	public PlaylistExpander withCategory(int category) {
		result.category = category;
		return this;
	}

	public PlaylistExpander setOptions(long options) {
		result.options = options;
		return this;
	}

	public PlaylistExpander with(Direction order) {
		result.order = order;
		return this;
	}

	public PlaylistExpander setCreated(Date created) {
		result.created = created;
		return this;
	}

	public PlaylistExpander with(Date modified) {
		result.modified = modified;
		return this;
	}

	public PlaylistExpander setCover(String cover) {
		result.cover = cover;
		return this;
	}

	public PlaylistExpander withVersion(int version) {
		result.version = version;
		return this;
	}

	public PlaylistExpander withCurrentTrack(int currentTrack) {
		result.currentTrack = currentTrack;
		return this;
	}

	public PlaylistExpander withPosition(long position) {
		result.position = position;
		return this;
	}

	public PlaylistExpander withPlayedTime(long playedTime) {
		result.playedTime = playedTime;
		return this;
	}

	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		groups.add(new String[][] { files, titles, descriptions, types });
		return this;
	}

	/**
	 * Returns the expanded playlist, or null when cancelled before or during the build, or when a
	 * group's four columns are missing or differ in length.
	 */
	public Playlist build() {
		// Returns null without touching result when cancel has already run.
		if (!moveTo(CancelState.RUNNING))
			return null;
		result.tracks.addAll(carried);
		for (String[][] group : groups) {
			// A null files column gives -1, which the check below rejects anyway. With files of
			// length 3 and titles of length 2, the group fails, the state becomes FAILED and build
			// returns null.
			int count = group[0] != null ? group[0].length : -1;
			for (String[] column : group) {
				if (column == null || column.length != count) {
					moveTo(CancelState.FAILED);
					return null;
				}
			}
			for (int i = 0; i < count; i++) {
				// Checked per track, so a cancel mid-group stops at the next track; result keeps
				// the tracks already added but is not returned.
				if (isCancelled())
					return null;
				result.tracks.add(new Playlist.Track(group[0][i], group[1][i], group[2][i], group[3][i]));
			}
		}
		// A cancel after the last track still wins, since moveTo refuses to leave CANCELLED.
		return moveTo(CancelState.ENDED) ? result : null;
	}

	/**
	 * Changes state unless a cancel came first; synchronized with cancel so neither is lost.
	 */
	private synchronized boolean moveTo(CancelState next) {
		if (state == CancelState.CANCELLED)
			return false;
		state = next;
		return true;
	}

	public synchronized void cancel() {
		state = CancelState.CANCELLED;
	}

	public boolean isCancelled() {
		return state == CancelState.CANCELLED;
	}

	public boolean isPending() {
		return state == CancelState.WAITING;
	}

	public boolean isRunning() {
		return state == CancelState.RUNNING;
	}

	/**
	 * True for RUNNING, ENDED, FAILED and CANCELLED alike, including a cancel that came before
	 * build ever ran.
	 */
	public boolean isStarted() {
		return state != CancelState.WAITING;
	}
}
