package c.b.a.a.f.e;

/**
 * Stand-in for Play services' location client type (shrunk name c.b.a.a.f.e.l): only names the
 * type of the location API key.
 */
public class l {
}
