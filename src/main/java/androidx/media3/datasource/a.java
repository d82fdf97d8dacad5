package androidx.media3.datasource;

import java.util.Map;

import unnamed.ValuePredicate;

public final class a
implements ValuePredicate {
    public final int h;

    public a(int kind) {
        this.h = kind;
    }

    @Override
    public final boolean apply(Object object) {
        // Kind 0 tests a header map entry; any other kind tests a bare String key.
        switch (this.h) {
            case 0: {
                return DefaultHttpDataSource.NullFilteringHeadersMap.b((Map.Entry)object);
            }
        }
        return DefaultHttpDataSource.NullFilteringHeadersMap.c((String)object);
    }
}
