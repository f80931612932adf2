package c.b.a.a.c;

/**
 * Stand-in for Play services' precondition checks (shrunk name c.b.a.a.c.k).
 */
public final class k {

    private k() {
    }

    /** Returns obj; throws NullPointerException(message) if it is null. */
    public static <T> T m(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }
}
