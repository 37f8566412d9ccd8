package zennolor.music.classic;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Provides utility method isTallScreen, which returns true when the display
 * height is at most 500 pixels, and false when it is larger or when no
 * context is given.
 */
public final class DisplayUtils {
    public static boolean isTallScreen(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        if (context != null) {
            if (context instanceof Activity) {
                // Activities report the default display's metrics; other contexts use their
                // resources' metrics instead.
                Display display = ((Activity) context).getWindowManager()
                        .getDefaultDisplay();
                display.getMetrics(dm);
            } else {
                Resources resources = context.getResources();
                // Null resources leave a zero height, which counts as true.
                if (resources != null)
                    dm = resources.getDisplayMetrics();
            }
        }

        // Without a context or metrics, report false.
        boolean small = false;

        if (context != null && dm != null) {
            // The threshold is in raw pixels, not dp, and inclusive: a height of exactly 500
            // returns true.
            if (dm.heightPixels <= 500) {
                small = true;
            }
        }
        return small;
    }
}
