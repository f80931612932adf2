package androidx.fragment.app;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the support library's fragment transaction (BackStackRecord): collects fragments
 * to add and hands them to its manager on commit.
 */
public class BackStackRecord {
    private final FragmentManager manager;
    private final Map<String, Object> pending = new LinkedHashMap<>();

    public BackStackRecord(FragmentManager manager) {
        this.manager = manager;
    }

    /** Adds fragment under tag when committed. */
    public BackStackRecord add(Object fragment, String tag) {
        pending.put(tag, fragment);
        return this;
    }

    /** Commits the added fragments; allowStateLoss makes no difference here. */
    public void commitInternal(boolean allowStateLoss) {
        // Adds the fragments at once, whereas AndroidX schedules a commit to run later.
        for (Map.Entry<String, Object> entry : pending.entrySet()) {
            manager.put(entry.getKey(), entry.getValue());
        }
        pending.clear();
    }
}
