package c.b.a.a.g;

import c.b.a.a.c.m.a_2.g;
import c.b.a.a.f.e.l;

/**
 * Stand-in for Play services' location services entry point (shrunk name c.b.a.a.g.a_2): holds
 * the location API key (a).
 */
public final class a_2 {
    public static final g<l> a = new g<>();

    private a_2() {
    }
}
