/*
 * prepare takes no arguments and its body is empty, so calling it changes nothing.
 */
package unnamed;

public final class NotificationBuilderApi {
    private NotificationBuilderApi() {}

    public static void prepare() {}
}
