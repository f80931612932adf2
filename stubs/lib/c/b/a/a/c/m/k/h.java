package c.b.a.a.c.m.k;

/**
 * Stand-in for Play services' lifecycle fragment interface (shrunk name c.b.a.a.c.m.k.h): keeps
 * callbacks by tag for the lifetime of an activity.
 */
public interface h {

    /** The callback registered under tag if it is a type, else null. */
    <T> T f(String tag, Class<T> type);

    /** Registers callback under tag; throws IllegalArgumentException if the tag is taken. */
    void a(String tag, StopCallback callback);
}
