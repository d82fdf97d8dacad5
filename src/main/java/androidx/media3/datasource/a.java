/*
 * A Guava Predicate whose kind picks the test: kind 0 checks a Map.Entry with hasNonNullKey, and
 * any other kind checks a String with isNonNullKey.
 */
package androidx.media3.datasource;

import java.util.Map;

import com.google.common.base.Predicate;

public final class a
implements Predicate {
    public final int kind;

    public a(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean apply(Object object) {
        switch (this.kind) {
            case 0: {
                return DefaultHttpDataSource.NullFilteringHeadersMap.hasNonNullKey((Map.Entry)object);
            }
        }
        return DefaultHttpDataSource.NullFilteringHeadersMap.isNonNullKey((String)object);
    }
}
