package b.i.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the support library's fragment manager (shrunk name b.i.a.k): fragments by tag.
 */
public class k {
    private final Map<String, Object> byTag = new HashMap<>();

    /** The fragment added under tag, or null. */
    public synchronized Object a(String tag) {
        return byTag.get(tag);
    }

    synchronized void put(String tag, Object fragment) {
        byTag.put(tag, fragment);
    }
}
