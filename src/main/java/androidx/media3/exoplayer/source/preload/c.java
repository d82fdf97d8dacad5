package androidx.media3.exoplayer.source.preload;

import com.google.common.base.Predicate;

public final class c
implements Predicate {
    public final int kind;

    public c(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean apply(Object object) {
        // Kind 0 leaves the switch and reaches isBeyondTracksSelected below. Every other kind uses
        // isBeyondSourcePrepared. The argument must be a PreloadStatus.
        switch (this.kind) {
            default: {
                return DefaultPreloadManager.PreloadMediaSourceControl.isBeyondSourcePrepared((DefaultPreloadManager.PreloadStatus)object);
            }
            case 0: 
        }
        return DefaultPreloadManager.PreloadMediaSourceControl.isBeyondTracksSelected((DefaultPreloadManager.PreloadStatus)object);
    }
}
