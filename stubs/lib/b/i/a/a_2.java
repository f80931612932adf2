package b.i.a;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the support library's fragment transaction (shrunk name b.i.a.a_2): collects
 * fragments to add and hands them to its manager on commit.
 */
public class a_2 {
    private final k manager;
    private final Map<String, Object> pending = new LinkedHashMap<>();

    public a_2(k manager) {
        this.manager = manager;
    }

    /** Adds fragment under tag when committed. */
    public a_2 b(Object fragment, String tag) {
        pending.put(tag, fragment);
        return this;
    }

    /** Commits the added fragments; allowStateLoss makes no difference here. */
    public void e(boolean allowStateLoss) {
        for (Map.Entry<String, Object> entry : pending.entrySet()) {
            manager.put(entry.getKey(), entry.getValue());
        }
        pending.clear();
    }
}
