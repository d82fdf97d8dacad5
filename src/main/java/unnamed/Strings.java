package unnamed;

public final class Strings {
    private Strings() {}

    public static boolean isBlank(String text) {
        return TextChecks.isBlank(text);
    }
}
