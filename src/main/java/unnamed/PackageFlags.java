/*
 * Supplies a PackageInfoFlags value with no bits set, for PackageManager lookups that take the
 * flags object.
 */
package unnamed;

import android.content.pm.PackageManager;

public final class PackageFlags {
    private PackageFlags() {}

    public static PackageManager.PackageInfoFlags defaultFlags() {
        return PackageManager.PackageInfoFlags.of(0);
    }
}
