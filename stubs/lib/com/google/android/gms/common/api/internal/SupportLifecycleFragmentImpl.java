package com.google.android.gms.common.api.internal;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Play services' SupportLifecycleFragmentImpl, the lifecycle fragment for
 * support-library activities: only keeps callbacks by tag. The app's activities are not support
 * activities (FragmentActivity), so nothing drives its lifecycle here.
 */
public class SupportLifecycleFragmentImpl implements LifecycleFragment {
    /** Fragment per support activity, filled by the caller. */
    public static final Map<FragmentActivity, WeakReference<SupportLifecycleFragmentImpl>> byActivity =
            Collections.synchronizedMap(new WeakHashMap<FragmentActivity, WeakReference<SupportLifecycleFragmentImpl>>());

    /** Whether the fragment is being removed. */
    public boolean removing;

    private final Map<String, StopCallback> callbacks =
            Collections.synchronizedMap(new LinkedHashMap<String, StopCallback>());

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
}
