package com.obtalor.tcms.tcms.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;

import com.obtalor.tcms.tcms.activity.IntroActivity;

import java.lang.ref.WeakReference;

/**
 * exitApp(): CLEAR_TOP with SINGLE_TOP removes every activity above an existing IntroActivity and
 * delivers this intent to it through onNewIntent, without recreating it. This activity then
 * finishes as well.
 */
public class BaseActivity extends Activity {
    public WeakReference<Handler> handlerRef = null;

    public void exitApp() {
        Intent intent = new Intent(this, IntroActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("AppExit", true);
        startActivity(intent);
        finish();
    }

    /**
     * getHandler(): makes a new Handler whenever the weak reference is unset or cleared, and
     * returns it through a strong local, so never null. A pending message keeps its Handler, so
     * removeCallbacks reaches it. The no-argument Handler binds to the calling thread's Looper.
     */
    public Handler getHandler() {
        Handler handler = handlerRef == null ? null : handlerRef.get();
        if (handler == null) {
            handler = new Handler();
            handlerRef = new WeakReference<>(handler);
        }
        return handler;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState, final PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        getHandler();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
