package c.b.a.a.j;

/**
 * Stand-in for Play services' failure listener interface (shrunk name c.b.a.a.j.c_2).
 */
public interface c_2 {

    /** Called with the exception the task failed with. */
    void c(Exception e);
}
