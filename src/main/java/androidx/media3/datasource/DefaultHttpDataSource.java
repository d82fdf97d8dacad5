/*
 * Provides two null-key tests for HTTP header data: one accepts a map entry whose key is non-null,
 * the other accepts a key string that is non-null.
 */
package androidx.media3.datasource;

import java.util.Map;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    /** A header map keeps the HTTP status line under a null key; the filtered view drops it. */
    public static final class NullFilteringHeadersMap {
        private NullFilteringHeadersMap() {}

        static boolean hasNonNullKey(Map.Entry<?, ?> entry) {
            return entry.getKey() != null;
        }

        static boolean isNonNullKey(String key) {
            return key != null;
        }
    }
}
