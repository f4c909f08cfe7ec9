package app.context;

/**
 * The host of the app's own API (remote config and purchase reports). Analytics tags each API
 * event with it; PaymentReporter builds its base URL from it.
 */
public final class AppContext {

    /** The app's API host. */
    public static final String API_HOST = "api.example";

    private AppContext() {
    }

    /** The API host requests go to. */
    public static String get() {
        return API_HOST;
    }

    /** Same as get(). */
    public static String current() {
        return API_HOST;
    }
}
