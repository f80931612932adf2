package c.b.b.g;

/**
 * Stand-in for Firebase's instance id result (shrunk name c.b.b.g.a_2): the push token (a()).
 */
public class a_2 {
    private final String token;

    public a_2(String token) {
        this.token = token;
    }

    /** The push token. */
    public String a() {
        return token;
    }
}
