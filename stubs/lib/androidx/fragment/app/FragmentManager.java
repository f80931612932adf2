package androidx.fragment.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the support library's FragmentManager: fragments by tag.
 */
public class FragmentManager {
    private final Map<String, Object> byTag = new HashMap<>();

    /** The fragment added under tag, or null. */
    public synchronized Object findFragmentByTag(String tag) {
        return byTag.get(tag);
    }

    synchronized void put(String tag, Object fragment) {
        byTag.put(tag, fragment);
    }
}
