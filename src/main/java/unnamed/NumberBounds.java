package unnamed;

public final class NumberBounds {
    private NumberBounds() {}

    public static int coerceAtMost(int value, int max) {
        return value > max ? max : value;
    }
}
