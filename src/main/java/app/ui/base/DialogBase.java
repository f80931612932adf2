package app.ui.base;

import android.app.Dialog;
import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class DialogBase {
    public boolean visible;
    public Dialog dialog;
    public int dismissDialog;
    public int flags;

    public WeakReference<Handler> handlerRef = null;

    public void dismissDialog() {
        Dialog dialog1 = dialog;
        if (dialog1 != null) {
            dialog1.dismiss();
        }
    }

    /**
     * Creates the Handler on first call, bound to the caller's looper. Once the weak reference
     * clears, this returns null.
     */
    public Handler getHandler() {
        if (handlerRef == null) {
            handlerRef = new WeakReference<>(new Handler());
        }
        return handlerRef.get();
    }
}
