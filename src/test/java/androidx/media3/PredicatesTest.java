/*
 * Checks the small predicate classes by their apply results: null-key filtering of header names
 * and map entries, value matching of preload statuses, and stage comparisons.
 */
package androidx.media3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.datasource.a;
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager.PreloadStatus;
import androidx.media3.exoplayer.source.preload.b;
import androidx.media3.exoplayer.source.preload.c;

import java.util.AbstractMap.SimpleEntry;

import org.junit.Test;

public class PredicatesTest {
    @Test
    public void headerFilterDropsNullKeys() {
        assertTrue(new a(0).apply(new SimpleEntry<>("Content-Type", "video/mp4")));
        assertFalse(new a(0).apply(new SimpleEntry<>(null, "HTTP/1.1 200 OK")));
        assertTrue(new a(1).apply("Content-Type"));
        assertFalse(new a(1).apply(null));
    }

    @Test
    public void statusMatchNeedsStageStartAndDurationForEveryKind() {
        PreloadStatus stored = new PreloadStatus(1, 5000L, 2000L);
        // Kinds 0 to 6 are each built on stored (1, 5000, 2000); every rejected status differs
        // from it in exactly one field, so each field alone must be enough to make a mismatch.
        for (int kind = 0; kind <= 6; kind++) {
            b match = new b(stored, kind);
            assertTrue(match.apply(new PreloadStatus(1, 5000L, 2000L)));
            assertFalse(match.apply(new PreloadStatus(0, 5000L, 2000L)));
            assertFalse(match.apply(new PreloadStatus(1, 0L, 2000L)));
            assertFalse(match.apply(new PreloadStatus(1, 5000L, 0L)));
        }
    }

    @Test
    public void stageTestComparesWithTheKindsStage() {
        // These expectations pin the cut-off for each kind: kind 0 rejects stage 1 and accepts
        // stage 2, while kind 1 rejects stage 0 and accepts stage 1.
        assertFalse(new c(0).apply(new PreloadStatus(PreloadStatus.STAGE_TRACKS_SELECTED, 0L, 0L)));
        assertTrue(new c(0).apply(new PreloadStatus(2, 0L, 0L)));
        assertFalse(new c(1).apply(new PreloadStatus(PreloadStatus.STAGE_SOURCE_PREPARED, 0L, 0L)));
        assertTrue(new c(1).apply(new PreloadStatus(PreloadStatus.STAGE_TRACKS_SELECTED, 0L, 0L)));
    }
}
