/*
 * A Guava Predicate that compares a stored PreloadStatus with the PreloadStatus passed to apply.
 * The kind set at construction picks one of six two-argument static helpers. Kinds 1 to 5 each
 * have their own case. Kind 0 and any unlisted kind, negative or above 5, reach a helper through
 * the switch's default or fall-through paths.
 */
package androidx.media3.exoplayer.source.preload;

import com.google.common.base.Predicate;

public final class b
implements Predicate {
    public final int kind;
    public final DefaultPreloadManager.PreloadStatus preloadStatus;

    public b(DefaultPreloadManager.PreloadStatus preloadStatus, int kind) {
        this.kind = kind;
        this.preloadStatus = preloadStatus;
    }

    @Override
    public final boolean apply(Object object) {
        DefaultPreloadManager.PreloadStatus otherStatus = (DefaultPreloadManager.PreloadStatus)object;
        switch (kind) {
            default: {
                return DefaultPreloadManager.PreloadMediaSourceControl.f(preloadStatus, otherStatus);
            }
            case 5: {
                return DefaultPreloadManager.PreloadMediaSourceControl.b(preloadStatus, otherStatus);
            }
            case 4: {
                return DefaultPreloadManager.PreloadMediaSourceControl.d(preloadStatus, otherStatus);
            }
            case 3: {
                return DefaultPreloadManager.PreloadMediaSourceControl.c(preloadStatus, otherStatus);
            }
            case 2: {
                return DefaultPreloadManager.PreCacheHelperListener.a(preloadStatus, otherStatus);
            }
            case 1: {
                return DefaultPreloadManager.PreCacheHelperListener.b(preloadStatus, otherStatus);
            }
            // Kind 0 has no body here, so it leaves the switch and is handled by
            // PreCacheHelperListener.c below.
            case 0: 
        }
        return DefaultPreloadManager.PreCacheHelperListener.c(preloadStatus, otherStatus);
    }
}
