package c.b.a.a.c.m;

/**
 * Stand-in for Play services' resolvable API exception (shrunk name c.b.a.a.c.m.g): a failure
 * whose status holds the PendingIntent that lets the user resolve it.
 */
public class g extends b_2 {

    public g(Status status) {
        super(status);
    }
}
