package c.b.a.a.c.m.a_2;

/**
 * Stand-in for Play services' API client key (shrunk name c.b.a.a.c.m.a_2.g): an opaque key
 * naming an API.
 */
public final class g<T> {
}
