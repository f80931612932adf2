package com.google.android.gms.common.api.internal;

import android.app.Activity;
import android.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Play services' LifecycleFragmentImpl, the lifecycle fragment for plain activities:
 * a headless android.app.Fragment that keeps callbacks by tag and tells them when the activity
 * stops.
 */
public class LifecycleFragmentImpl extends Fragment implements LifecycleFragment {
    /** Fragment per activity, filled by the caller. */
    public static final Map<Activity, WeakReference<LifecycleFragmentImpl>> byActivity =
            Collections.synchronizedMap(new WeakHashMap<Activity, WeakReference<LifecycleFragmentImpl>>());

    private final Map<String, StopCallback> callbacks =
            Collections.synchronizedMap(new LinkedHashMap<String, StopCallback>());

    public LifecycleFragmentImpl() {
    }

    @Override
    public <T> T getCallbackOrNull(String tag, Class<T> type) {
        Object callback = callbacks.get(tag);
        return type.isInstance(callback) ? type.cast(callback) : null;
    }

    @Override
    public void addCallback(String tag, StopCallback callback) {
        synchronized (callbacks) {
            if (callbacks.containsKey(tag)) {
                throw new IllegalArgumentException("LifecycleCallback with tag " + tag + " already added to this fragment.");
            }
            callbacks.put(tag, callback);
        }
    }

    /**
     * Only the stop event reaches the callbacks in this stub; the Play services fragment also
     * passes creation, start, resume, activity results, state saving and destroy on to them.
     */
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
