package unnamed;

public final class MathUtils {
    private MathUtils() {}

    /** Keeps the value within 0..1. NaN stays NaN. */
    public static double clamp01(double value) {
        return Math.max(0.0, Math.min(value, 1.0));
    }

    public static int clampInt(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
