package androidx.media3.exoplayer.source.preload;

import unnamed.ValuePredicate;

public final class c
implements ValuePredicate {
    public final int h;

    public c(int kind) {
        this.h = kind;
    }

    @Override
    public final boolean apply(Object object) {
        // Kind 0 leaves the switch and reaches g below. Every other kind uses a. The argument must
        // be a PreloadStatus.
        switch (this.h) {
            default: {
                return DefaultPreloadManager.PreloadMediaSourceControl.a((DefaultPreloadManager.PreloadStatus)object);
            }
            case 0: 
        }
        return DefaultPreloadManager.PreloadMediaSourceControl.g((DefaultPreloadManager.PreloadStatus)object);
    }
}
