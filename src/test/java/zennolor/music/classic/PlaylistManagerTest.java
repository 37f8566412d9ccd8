/*
 * Runs every generated playlist manager through SAVE, LOAD, EXPAND and CANCEL and its static
 * status queries, one parameterised run per manager number. Each test builds the manager by name
 * and sets or reads its static current playlist through reflective signature lookups. It delivers
 * intents through ServiceHost, which returns only after the worker and the main looper have run.
 * It then checks the last broadcast's action and STATUS extra, the files written to the app's
 * files directory and the playlist left behind. Action names include the manager's number; extra
 * names share one prefix per family.
 */
package zennolor.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The five jobs, on each of the eighteen managers as the host delivers their intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Each row becomes one constructor call. The name pattern labels each run with its number,
	 * e.g. Audio66822.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static Collection<Object[]> managers() {
		// Number, prefix of action and extra names, properties that the family's EXPAND carries.
		return Arrays.asList(new Object[][] {
				{ "66822", "zennolor", "tracks options order" },
				{ "66828", "zennolor", "tracks options order" },
				{ "66841", "exampledev", "tracks" },
				{ "66846", "exampledev", "tracks" },
				{ "66847", "zennolor", "tracks created description cover" },
				{ "66850", "zennolor", "tracks created description cover" },
				{ "66860", "samplevendor", "tracks currentTrack position playedTime" },
				{ "66890", "samplevendor", "tracks currentTrack position playedTime" },
				{ "66929", "exampledev", "tracks description category" },
				{ "66931", "exampledev", "tracks description category" },
				{ "66934", "exampledev", "description category modified" },
				{ "66936", "exampledev", "description category modified" },
				{ "66954", "zennolor", "tracks description category options" },
				{ "66956", "zennolor", "tracks description category options" },
				{ "66957", "samplestudio", "tracks category description version" },
				{ "66963", "samplestudio", "tracks category description version" },
				{ "66964", "zennolor", "tracks description created options" },
				{ "66978", "zennolor", "tracks description created options" } });
	}

	private final String number, prefix;
	private final List<String> carried;
	private final ServiceHost host = new ServiceHost();
	private Class<? extends IntentService> type;
	private IntentService manager;

	public PlaylistManagerTest(String number, String prefix, String carried) {
		this.number = number;
		this.prefix = prefix;
		// Splitting on single spaces turns "tracks options order" into three property names. The
		// EXPAND test looks each one up with getDeclaredField, so every name must be a declared
		// Playlist field.
		this.carried = Arrays.asList(carried.split(" "));
	}

	@Before
	public void createManager() throws Exception {
		// For example, number "66822" loads zennolor.music.classic.Audio66822_PlaylistManager.
		// asSubclass fails with ClassCastException if that class is not an IntentService.
		type = Class.forName("zennolor.music.classic.Audio" + number + "_PlaylistManager")
				.asSubclass(IntentService.class);
		// The host field is created anew for each test instance, so every test gets its own
		// manager created with onCreate.
		manager = host.service(type);
		// The current playlist is held statically on the manager class, so it is cleared before
		// each test rather than left to whatever an earlier test stored.
		setCurrent(null);
	}

	/**
	 * Every property gets a non-default value, so a property that a save, load or expand drops or
	 * wrongly carries shows up as a difference in describe's text.
	 */
	static Playlist stub() {
		Playlist stub = new Playlist("classics", "Classics");
		stub.description = "Baroque favourites";
		stub.tracks.add(new Playlist.Track("prelude.mp3", "Prelude", "J. S. Bach", "audio/mpeg"));
		stub.category = 3;
		stub.options = 5L;
		stub.order = Direction.DOWN;
		stub.created = new Date(1000L);
		stub.modified = new Date(2000L);
		stub.cover = "cover.png";
		stub.version = 2;
		stub.currentTrack = 1;
		stub.position = 42L;
		stub.playedTime = 7L;
		return stub;
	}

	/**
	 * Every property and track of a playlist, for comparing two of them.
	 */
	static String describe(Playlist playlist) throws IllegalAccessException {
		StringBuilder text = new StringBuilder();
		// Static fields and the tracks list are skipped here; tracks are written member by member
		// below. field.get is called without setAccessible, so Playlist's instance fields must be
		// accessible from this package.
		for (Field field : Playlist.class.getDeclaredFields())
			if (!Modifier.isStatic(field.getModifiers()) && !field.getName().equals("tracks"))
				text.append(field.getName()).append('=').append(field.get(playlist)).append("; ");
		for (Playlist.Track track : playlist.getTracks())
			text.append('[').append(track.file).append('|').append(track.title).append('|')
					.append(track.description).append('|').append(track.type).append("] ");
		return text.toString();
	}

	/**
	 * Managers name their getter and setter per family, so the method is found by signature alone:
	 * static, the exact return type and the exact parameter types. The first declared match wins.
	 */
	private Method staticMethod(Class<?> returns, Class<?>... parameters) {
		for (Method method : type.getDeclaredMethods())
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
					&& Arrays.equals(method.getParameterTypes(), parameters))
				return method;
		// Throwing AssertionError reports a missing signature as a test failure rather than as a
		// reflective error.
		throw new AssertionError("no static " + returns.getSimpleName() + " method");
	}

	private void setCurrent(Playlist playlist) throws Exception {
		// The setter is the static method taking one Playlist and returning void.
		staticMethod(void.class, Playlist.class).invoke(null, playlist);
	}

	private Playlist current() throws Exception {
		// The getter is the static method taking nothing and returning Playlist.
		return (Playlist) staticMethod(Playlist.class).invoke(null);
	}

	private Intent request(String action) {
		// For example, prefix "zennolor" and number "66822" give
		// "zennolor.music.classic.Audio66822.PlaylistManager.action.SAVE".
		return new Intent(prefix + ".music.classic.Audio" + number + ".PlaylistManager.action." + action);
	}

	private String extra(String name) {
		// Extra names carry no manager number, e.g.
		// "zennolor.music.classic.PlaylistManager.extra.FILENAME".
		return prefix + ".music.classic.PlaylistManager.extra." + name;
	}

	private Intent lastBroadcast() {
		// The shadow keeps every broadcast the app sent during the test, so the last entry is the
		// newest. With none sent, get(-1) throws.
		List<Intent> sent = shadowOf(ServiceHost.app()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private void assertBroadcast(String name, String status, Intent broadcast) {
		assertEquals(prefix + ".music.classic.Audio" + number + ".PlaylistManager.broadcast." + name,
				broadcast.getAction());
		// Success broadcasts are expected to carry no STATUS extra, which is why callers pass null
		// for them.
		assertEquals(status, broadcast.getStringExtra(extra("STATUS")));
	}

	private void save(String filename) {
		host.deliver(manager, request("SAVE").putExtra(extra("FILENAME"), filename));
	}

	private void load(String filename) {
		host.deliver(manager, request("LOAD").putExtra(extra("FILENAME"), filename));
	}

	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		setCurrent(stub());
		save("classics.dat");
		assertBroadcast("PLAYLIST_SAVED", null, lastBroadcast());
		// The saved broadcast echoes the filename that the request gave.
		assertEquals("classics.dat", lastBroadcast().getStringExtra(extra("FILENAME")));
		assertTrue(ServiceHost.app().getFileStreamPath("classics.dat").length() > 0);

		setCurrent(null);
		// With no current playlist, SAVE reports ERROR with ERROR_SAVING and creates no file.
		save("none.dat");
		assertBroadcast("ERROR", "ERROR_SAVING", lastBroadcast());
		assertFalse(ServiceHost.app().getFileStreamPath("none.dat").exists());
	}

	@Test
	public void loadsTheSavedPlaylist() throws Exception {
		setCurrent(stub());
		save("classics.dat");
		// Clearing the static playlist before LOAD shows that the result comes from the file.
		setCurrent(null);
		load("classics.dat");
		assertBroadcast("PLAYLIST_LOADED", null, lastBroadcast());
		// The playlist is compared against a freshly built stub, so every property must survive
		// the round trip through the file.
		assertEquals(describe(stub()), describe(current()));
	}

	@Test
	public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
		// A file that does not exist reports NOT_FOUND under PLAYLIST_NOT_LOADED, not under ERROR.
		load("missing.dat");
		assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", lastBroadcast());

		setCurrent(stub());
		save("old.dat");
		File old = ServiceHost.app().getFileStreamPath("old.dat");
		// The file is backdated by 25 hours (25 × 60 × 60 × 1000 = 90,000,000 ms), and a file that
		// old is refused as STALE without replacing the current playlist.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
		setCurrent(null);
		load("old.dat");
		assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", lastBroadcast());
		assertNull(current());

		// A file that holds no playlist: storage fails without throwing.
		try (ObjectOutputStream out = new ObjectOutputStream(ServiceHost.app().openFileOutput("notes.dat", Context.MODE_PRIVATE))) {
			out.writeObject("not a playlist");
		}
		load("notes.dat");
		assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING", lastBroadcast());
		// The static status query, found by its PlaylistStatus(ContextWrapper) signature, returns
		// the status the failed load stored.
		assertEquals(PlaylistStatus.ERROR_LOADING,
				staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, ServiceHost.app()));

		// A LOAD with no FILENAME extra, or with an empty name, reports ERROR rather than
		// PLAYLIST_NOT_LOADED.
		host.deliver(manager, request("LOAD"));
		assertBroadcast("ERROR", "ERROR_LOADING", lastBroadcast());
		load("");
		assertBroadcast("ERROR", "ERROR_LOADING", lastBroadcast());
	}

	@Test
	public void expandsTheStubWithTheResourceArraysAndSaves() throws Exception {
		Playlist stub = stub();
		setCurrent(stub);
		// The four resource-array ids supply the new tracks' files, titles, descriptions and
		// types. The flag makes the manager also save to FILENAME.
		host.deliver(manager, request("EXPAND")
				.putExtra(extra("FILES_RES_ID"), R.array.classics_files)
				.putExtra(extra("TITLES_RES_ID"), R.array.classics_titles)
				.putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.classics_descriptions)
				.putExtra(extra("TRACK_TYPES_RES_ID"), R.array.classics_track_types)
				.putExtra(extra("SAVE_AFTER_EXPANDING"), true)
				.putExtra(extra("FILENAME"), "expanded.dat"));
		List<Intent> sent = shadowOf(ServiceHost.app()).getBroadcastIntents();
		// Expanding with saving sends two broadcasts, EXPANDED and then SAVED. The first carries
		// the stub's id as PLAYLIST_ID.
		assertBroadcast("PLAYLIST_EXPANDED", null, sent.get(sent.size() - 2));
		assertEquals("classics", sent.get(sent.size() - 2).getStringExtra(extra("PLAYLIST_ID")));
		assertBroadcast("PLAYLIST_SAVED", null, sent.get(sent.size() - 1));

		// Only the family's carried properties are copied from the stub. Every other property must
		// stay at the two-argument constructor's default, or describe's texts differ.
		Playlist expected = new Playlist("classics", "Classics");
		for (String property : carried) {
			Field field = Playlist.class.getDeclaredField(property);
			// Tracks are carried by appending the stub's tracks to the new list rather than by
			// setting the field.
			if (property.equals("tracks"))
				expected.tracks.addAll(stub.tracks);
			else
				field.set(expected, field.get(stub));
		}
		android.content.res.Resources resources = ServiceHost.app().getResources();
		String[] files = resources.getStringArray(R.array.classics_files);
		String[] titles = resources.getStringArray(R.array.classics_titles);
		String[] descriptions = resources.getStringArray(R.array.classics_descriptions);
		String[] types = resources.getStringArray(R.array.classics_track_types);
		// The resource arrays must hold at least three entries each. For a family that carries
		// tracks, the expected list is the stub's one track plus three, four in all; for 66934 and
		// 66936 it is just the three.
		for (int i = 0; i < 3; i++)
			expected.tracks.add(new Playlist.Track(files[i], titles[i], descriptions[i], types[i]));
		assertEquals(describe(expected), describe(current()));
		assertTrue(ServiceHost.app().getFileStreamPath("expanded.dat").exists());

		setCurrent(null);
		// EXPAND with no current playlist reports ERROR_EXPANDING.
		host.deliver(manager, request("EXPAND"));
		assertBroadcast("ERROR", "ERROR_EXPANDING", lastBroadcast());
	}

	@Test
	public void cancelStopsTheServiceAndLaterRequestsReportCancelled() throws Exception {
		setCurrent(stub());
		save("classics.dat");
		host.deliver(manager, request("CANCEL"));
		// CANCEL makes the manager call stopSelf. The host keeps the same instance, so later
		// deliveries reach the cancelled manager.
		assertTrue(shadowOf(manager).isStoppedBySelf());

		load("classics.dat");
		assertBroadcast("ERROR", "CANCELLED_LOADING", lastBroadcast());
		int before = shadowOf(ServiceHost.app()).getBroadcastIntents().size();
		host.deliver(manager, request("EXPAND"));
		// After cancelling, EXPAND sends exactly one broadcast, the CANCELLED_EXPANDING error, and
		// no EXPANDED.
		assertEquals(before + 1, shadowOf(ServiceHost.app()).getBroadcastIntents().size());
		assertBroadcast("ERROR", "CANCELLED_EXPANDING", lastBroadcast());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
				staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, ServiceHost.app()));
	}

	@Test
	public void statusCallsReturnWhatTheLastRequestStored() throws Exception {
		ContextWrapper context = ServiceHost.app();
		Method status = staticMethod(PlaylistStatus.class, ContextWrapper.class);
		// Before any request, the stored status reads UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status.invoke(null, context));
		load("missing.dat");
		assertEquals(PlaylistStatus.NOT_FOUND, status.invoke(null, context));

		// isExpanding has one fixed name. The loading and saving queries are found by name prefix,
		// and if none matches the variable stays null and invoke throws NullPointerException.
		Method expanding = type.getDeclaredMethod("isExpanding", ContextWrapper.class);
		Method loading = null, saving = null;
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().startsWith("isLoading"))
				loading = method;
			if (method.getName().startsWith("isSaving"))
				saving = method;
		}
		// The three states that a request under way leaves stored.
		String preferences = prefix + ".music.classic.Audio" + number + ".PlaylistManager";
		String[] stored = { "LOADING", "EXPANDING", "SAVING", "SAVED" };
		// Rows follow stored and columns are isExpanding, isLoading and isSaving. LOADING answers
		// only loading; EXPANDING answers all three; SAVING answers only saving; SAVED answers
		// none.
		boolean[][] answers = { { false, true, false }, { true, true, true }, { false, false, true },
				{ false, false, false } };
		for (int i = 0; i < stored.length; i++) {
			// commit writes synchronously, so the static queries read the new value at once.
			context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("STATUS", stored[i]).commit();
			// The stored value is the assertion message, so a failure names the row.
			assertEquals(stored[i], answers[i][0], expanding.invoke(null, context));
			assertEquals(stored[i], answers[i][1], loading.invoke(null, context));
			assertEquals(stored[i], answers[i][2], saving.invoke(null, context));
		}
	}
}
