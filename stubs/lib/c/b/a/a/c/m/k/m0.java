package c.b.a.a.c.m.k;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Play services' lifecycle fragment for support-library activities (shrunk name
 * c.b.a.a.c.m.k.m0): only keeps callbacks by tag. The app's activities are not support
 * activities (b.i.a.e), so nothing drives its lifecycle here.
 */
public class m0 implements h {
    /** Fragment per support activity, filled by the caller. */
    public static final Map<b.i.a.e, WeakReference<m0>> T =
            Collections.synchronizedMap(new WeakHashMap<b.i.a.e, WeakReference<m0>>());

    /** Whether the fragment is being removed. */
    public boolean l;

    private final Map<String, StopCallback> callbacks =
            Collections.synchronizedMap(new LinkedHashMap<String, StopCallback>());

    @Override
    public <T> T f(String tag, Class<T> type) {
        Object callback = callbacks.get(tag);
        return type.isInstance(callback) ? type.cast(callback) : null;
    }

    @Override
    public void a(String tag, StopCallback callback) {
        synchronized (callbacks) {
            if (callbacks.containsKey(tag)) {
                throw new IllegalArgumentException("LifecycleCallback with tag " + tag + " already added to this fragment.");
            }
            callbacks.put(tag, callback);
        }
    }
}
