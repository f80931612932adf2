package c.b.a.a.c.m;

/**
 * Stand-in for Play services' API exception (shrunk name c.b.a.a.c.m.b_2): a failure carrying a
 * status (a).
 */
public class b_2 extends Exception {
    public final Status a;

    public b_2(Status status) {
        super("Status code " + status.f);
        this.a = status;
    }
}
