package c.b.a.a.c;

/**
 * Stand-in for Play services' version holder (shrunk name c.b.a.a.c.f): a is the Play services
 * version the app requires.
 */
public final class f {
    public static final int a = 11000000;

    private f() {
    }
}
