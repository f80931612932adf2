package c.b.a.a.j;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' task executors holder (shrunk name c.b.a.a.j.h): a is the
 * executor that posts to the main looper.
 */
public final class h {
    public static final Executor a = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    private h() {
    }
}
