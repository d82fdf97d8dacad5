/*
 * Only the passed params object changes; a window takes the new cutout mode once those params are
 * applied to it.
 */
package unnamed;

import android.view.WindowManager;

public final class WindowApi {
    private WindowApi() {}

    /** Lets the player draw into the cutout of the short edges. */
    public static void applyCutoutMode(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
