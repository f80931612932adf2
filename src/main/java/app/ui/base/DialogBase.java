package app.ui.base;

import android.app.Dialog;
import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class DialogBase {
    public boolean cancelled;
    public Dialog dialog;
    public int type;
    public int flags;

    public WeakReference<Handler> handlerRef = null;

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Creates the Handler on first call, bound to the caller's looper, and again once the weak
     * reference clears; it is returned through a strong local, so never null.
     */
    public Handler getHandler() {
        Handler handler = handlerRef == null ? null : handlerRef.get();
        if (handler == null) {
            handler = new Handler();
            handlerRef = new WeakReference<>(handler);
        }
        return handler;
    }
}
