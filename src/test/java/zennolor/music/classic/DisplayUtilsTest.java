/*
 * Runs DisplayUtils.isTallScreen under two Robolectric device qualifiers: it must answer true for
 * a 320x480dp mdpi display and false for a 480x800dp one.
 */
package zennolor.music.classic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {
	@Test
	@Config(qualifiers = "w320dp-h480dp-mdpi")
	public void aDisplay480PixelsHighCounts() {
		assertTrue(DisplayUtils.isTallScreen(RuntimeEnvironment.getApplication()));
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-mdpi")
	public void aDisplay800PixelsHighOrNoContextDoesNot() {
		assertFalse(DisplayUtils.isTallScreen(RuntimeEnvironment.getApplication()));
		// A null context must give false rather than throw.
		assertFalse(DisplayUtils.isTallScreen(null));
	}
}
