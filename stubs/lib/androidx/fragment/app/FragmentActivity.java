package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity: an activity with its own support fragment
 * manager.
 */
public class FragmentActivity extends Activity {
    private final FragmentManager fragments = new FragmentManager();

    /** This activity's support fragment manager. */
    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }
}
