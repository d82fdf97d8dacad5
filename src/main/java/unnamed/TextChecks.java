package unnamed;

public final class TextChecks {
    private TextChecks() {}

    /** True when every character is whitespace or a space separator, so also for "". */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                return false;
            }
        }
        return true;
    }
}
