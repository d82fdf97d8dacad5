/*
 * Holds a preload status value made of stage, start position and duration, plus static predicates
 * over it. Two predicates test whether a status has passed a fixed stage. The rest compare a
 * stored status with a given one by value, so all three fields must agree for a match.
 */
package androidx.media3.exoplayer.source.preload;

public final class DefaultPreloadManager {
    private DefaultPreloadManager() {}

    public static final class PreloadStatus {
        public static final int STAGE_SOURCE_PREPARED = 0;
        public static final int STAGE_TRACKS_SELECTED = 1;

        public final int stage;
        public final long startPositionMs;
        public final long durationMs;

        public PreloadStatus(int stage, long startPositionMs, long durationMs) {
            this.stage = stage;
            this.startPositionMs = startPositionMs;
            this.durationMs = durationMs;
        }

        @Override
        public boolean equals(Object object) {
            // A null argument fails instanceof, so equals(null) returns false before the cast is
            // reached.
            if (!(object instanceof PreloadStatus)) {
                return false;
            }
            PreloadStatus other = (PreloadStatus) object;
            return stage == other.stage && startPositionMs == other.startPositionMs
                && durationMs == other.durationMs;
        }

        @Override
        public int hashCode() {
            // Mixes the same three fields that equals compares, so equal statuses hash alike; for
            // stage 1, start 5000 and duration 2000 it gives (31 + 5000) * 31 + 2000 = 157961.
            return (31 * stage + Long.hashCode(startPositionMs)) * 31 + Long.hashCode(durationMs);
        }
    }

    // The library declares each of the predicates below as its own lambda, so they stand as
    // separate methods even where their bodies match.
    static final class PreloadMediaSourceControl {
        private PreloadMediaSourceControl() {}

        static boolean isBeyondSourcePrepared(PreloadStatus status) {
            // True for any stage above 0, so a status still at STAGE_SOURCE_PREPARED gives false
            // and one at STAGE_TRACKS_SELECTED gives true.
            return status.stage > PreloadStatus.STAGE_SOURCE_PREPARED;
        }

        static boolean isBeyondTracksSelected(PreloadStatus status) {
            return status.stage > PreloadStatus.STAGE_TRACKS_SELECTED;
        }

        static boolean b(PreloadStatus stored, PreloadStatus status) {
            // Delegates to PreloadStatus.equals, so stored must be non-null, while a null status
            // simply gives false.
            return stored.equals(status);
        }

        static boolean c(PreloadStatus stored, PreloadStatus status) {
            return stored.equals(status);
        }

        static boolean d(PreloadStatus stored, PreloadStatus status) {
            return stored.equals(status);
        }

        static boolean f(PreloadStatus stored, PreloadStatus status) {
            return stored.equals(status);
        }
    }

    static final class PreCacheHelperListener {
        private PreCacheHelperListener() {}

        static boolean a(PreloadStatus stored, PreloadStatus status) {
            return stored.equals(status);
        }

        static boolean b(PreloadStatus stored, PreloadStatus status) {
            return stored.equals(status);
        }

        static boolean c(PreloadStatus stored, PreloadStatus status) {
            return stored.equals(status);
        }
    }
}
