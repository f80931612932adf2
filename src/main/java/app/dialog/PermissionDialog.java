/*
 * Shows a single-button permission notice from the dialog_permission layout as soon as it is
 * constructed. Pressing the button posts a PermissionConfirmRunnable for the IntroActivity
 * listener and dismisses the dialog. Dismissing drops the listener and the handler reference.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.PermissionConfirmRunnable;
import app.ui.base.DialogBase;

import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.activity.IntroActivity;

public class PermissionDialog extends DialogBase implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    /**
     * Cast to IntroActivity on click, so it must be one. If it is null, the button only dismisses.
     */
    public PermissionListener listener = null;
    public TextView confirmButton;

    public PermissionDialog(Context context, PermissionListener listener) {
        this.listener = listener;
        this.dialog = new Dialog(context);
        this.dialog.setCancelable(false);
        this.dialog.setOnCancelListener(this);
        this.dialog.setOnDismissListener(this);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.dialog.setContentView(R.layout.dialog_permission);
        confirmButton = this.dialog.findViewById(R.id.button0);
        confirmButton.setOnClickListener(this);
        // Shown at once, with no ready callback before it.
        this.dialog.show();
    }

    @Override
    public void onClick(View view) {
        PermissionListener listener = this.listener;
        if (listener != null) {
            IntroActivity activity = (IntroActivity) listener;
            // new Handler() binds to the calling thread's looper, which is the UI thread for a
            // click. The runnable therefore runs after this click handling and the dismiss below
            // finish.
            new Handler().post(new PermissionConfirmRunnable(activity));
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Only a cancel() call made in code reaches here, since the dialog is not cancelable.
        this.cancelled = true;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (this.handlerRef != null) {
            this.handlerRef.clear();
        }
        this.handlerRef = null;
        this.listener = null;
    }

    public interface PermissionListener {
    }
}
