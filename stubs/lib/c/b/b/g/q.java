package c.b.b.g;

/**
 * Stand-in for Firebase's sender id lookup (shrunk name c.b.b.g.q).
 */
public final class q {

    private q() {
    }

    /** The sender id held by the sender configuration, or null. */
    public static String a(Object configuration) {
        return configuration == null ? null : configuration.toString();
    }
}
