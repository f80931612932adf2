package c.b.a.a.c.m.k;

import android.app.Activity;
import android.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Play services' lifecycle fragment for plain activities (shrunk name
 * c.b.a.a.c.m.k.k0): a headless android.app.Fragment that keeps callbacks by tag and tells them
 * when the activity stops.
 */
public class k0 extends Fragment implements h {
    /** Fragment per activity, filled by the caller. */
    public static final Map<Activity, WeakReference<k0>> a =
            Collections.synchronizedMap(new WeakHashMap<Activity, WeakReference<k0>>());

    private final Map<String, StopCallback> callbacks =
            Collections.synchronizedMap(new LinkedHashMap<String, StopCallback>());

    public k0() {
    }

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

    @Override
    public void onStop() {
        super.onStop();
        StopCallback[] current;
        synchronized (callbacks) {
            current = callbacks.values().toArray(new StopCallback[0]);
        }
        for (StopCallback callback : current) {
            callback.onStop();
        }
    }
}
