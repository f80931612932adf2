package c.b.a.a.j;

/**
 * Stand-in for Play services' success listener interface (shrunk name c.b.a.a.j.d).
 */
public interface d {

    /** Called with the task's result. */
    void d(Object result);
}
