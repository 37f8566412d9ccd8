/*
 * Tests PlaylistExpander and PlaylistStorage directly in the Robolectric application context, with
 * no manager involved. Each test drives one failure or cancel path and checks that the result is
 * null and which state flag ends up set.
 */
package zennolor.music.classic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The expander's and storage's failure and cancel paths, which the managers turn into their
 * ERROR and CANCELLED statuses.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final String[] three = { "a", "b", "c" };

	@Test
	public void arraysOfDifferentLengthsFailTheBuild() {
		PlaylistExpander expander = new PlaylistExpander("id", "name")
				.addTracks(three, three, new String[] { "a", "b" }, three);
		assertNull(expander.build());
		assertFalse(expander.isCancelled());
		assertFalse(expander.isRunning());
	}

	@Test
	public void aCancelledExpanderBuildsNothing() {
		PlaylistExpander expander = new PlaylistExpander("id", "name").addTracks(three, three, three, three);
		// After addTracks and before build, the expander is pending. cancel then makes build
		// return null and leaves the cancelled flag set.
		assertTrue(expander.isPending());
		expander.cancel();
		assertNull(expander.build());
		assertTrue(expander.isCancelled());
	}

	@Test
	public void loadingAFileThatHoldsNoPlaylistFailsWithoutThrowing() throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("text.dat", Context.MODE_PRIVATE));
		out.writeObject("not a playlist");
		out.close();
		PlaylistStorage storage = new PlaylistStorage();
		// A file whose object is not a playlist makes load return normally with hasFailed set and
		// no playlist.
		storage.load(context, "text.dat");
		assertTrue(storage.hasFailed());
		assertNull(storage.getPlaylist(context));
	}

	@Test
	public void unreadableAndMissingFilesThrow() throws IOException {
		OutputStream out = context.openFileOutput("garbage.dat", Context.MODE_PRIVATE);
		// Five raw bytes are not a serialisation stream, so load must throw an IOException other
		// than FileNotFoundException. The subclass is caught first so that the two cases stay
		// apart.
		out.write(new byte[] { 1, 2, 3, 4, 5 });
		out.close();
		PlaylistStorage storage = new PlaylistStorage();
		try {
			storage.load(context, "garbage.dat");
			fail("garbage loaded");
		} catch (FileNotFoundException e) {
			fail("garbage reported missing");
		} catch (IOException e) {
			assertTrue(storage.hasFailed());
		}
		try {
			// A missing file surfaces as FileNotFoundException thrown out of load.
			new PlaylistStorage().load(context, "missing.dat");
			fail("missing file loaded");
		} catch (FileNotFoundException e) {
			// expected: the managers report NOT_FOUND
		}
	}

	@Test
	public void aCancelledLoadLoadsNothing() throws IOException {
		new PlaylistStorage(new Playlist("id", "name")).save(context, "saved.dat");
		PlaylistStorage storage = new PlaylistStorage();
		// The state field is set directly, from inside the package, before load runs. A load
		// started in the cancelled state reads nothing.
		storage.state = CancelState.CANCELLED;
		storage.load(context, "saved.dat");
		assertTrue(storage.isCancelled());
		assertNull(storage.getPlaylist(context));
	}
}
