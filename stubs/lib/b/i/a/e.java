package b.i.a;

import android.app.Activity;

/**
 * Stand-in for the support library's fragment activity (shrunk name b.i.a.e): an activity with
 * its own support fragment manager (h()).
 */
public class e extends Activity {
    private final k fragments = new k();

    /** This activity's support fragment manager. */
    public k h() {
        return fragments;
    }
}
