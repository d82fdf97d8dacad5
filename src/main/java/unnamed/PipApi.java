/*
 * Sets picture-in-picture builder options: auto-enter follows the caller's flag, while seamless
 * resize is always turned on.
 */
package unnamed;

import android.app.PictureInPictureParams;

public final class PipApi {
    private PipApi() {}

    public static void setAutoEnterEnabled(PictureInPictureParams.Builder builder, boolean enabled) {
        builder.setAutoEnterEnabled(enabled);
    }

    public static void setSeamlessResizeEnabled(PictureInPictureParams.Builder builder) {
        builder.setSeamlessResizeEnabled(true);
    }
}
