/*
 * Builds a generic confirm dialog from the dialog_confirm layout and reports back through
 * ConfirmListener. The constructor lays out buttons by flags and posts a ConfirmDialogShower. The
 * shower calls onDialogReady, so the listener can fill the title, contents and labels through the
 * setters before the dialog is shown. A button click sends onButtonClicked with the button index
 * and dismisses. While a listener is set, a dismiss then sends onDismissed with the type and
 * cancel state before the listener and handler reference are dropped.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.base.DialogBase;

import com.obtalor.tcms.tcms.R;

public class ConfirmDialog extends DialogBase implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The listener must be told before it is dropped below. cancelled is true only if the
        // dialog was cancelled, and it arrives as the cancel argument.
        if (getListener() != null) {
            getListener().onDismissed(this.type, this.cancelled);
        }
        if (this.handlerRef != null) {
            this.handlerRef.clear();
        }
        this.handlerRef = null;
        this.listener = null;
    }

    @Override
    public void onClick(View view) {
        // The index sent is 0, 1 or 2 for button0, button1 and button2, and other views return
        // with no callback or dismiss. After a button click, onDismissed follows with cancel false
        // unless cancel() ran earlier.
        int id = view.getId();
        if (id != R.id.button0) {
            if (id != R.id.button1) {
                if (id != R.id.button2) {
                    return;
                }
                if (getListener() != null) {
                    getListener().onButtonClicked(this.type, 2);
                }
            } else if (getListener() != null) {
                getListener().onButtonClicked(this.type, 1);
            }
        } else if (getListener() != null) {
            getListener().onButtonClicked(this.type, 0);
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
        }

    }

    /**
     * Returns the field unchanged, which is null before a listener is given or after onDismiss.
     */
    public ConfirmListener getListener() {
        ConfirmListener listener = this.listener;
        if (listener != null) {
            return listener;
        }
        return null;
    }

    public void setButtonTexts(String[] list) {
        if (this.dialog != null && list != null && list.length > 0) {
            // Each label goes to the button at its index, so ["Yes", "No"] fills the first two
            // buttons. Entries past index 2 are ignored.
            for (int i = 0; i < list.length; i++) {
                if (i == 0) {
                    this.firstButton.setText(list[i]);
                } else if (i == 1) {
                    this.secondButton.setText(list[i]);
                } else if (i == 2) {
                    this.thirdButton.setText(list[i]);
                }
            }
        }
    }

    /**
     * Calls made inside onDialogReady take effect before the dialog is first shown.
     */
    public void setContents(String str) {
        if (this.dialog == null) {
            return;
        }
        this.contentsView.setText(str);
    }

    public void setTitle(String str) {
        if (this.dialog == null) {
            return;
        }
        this.titleView.setText(str);
        // An empty title collapses the view to zero height. This needs a LinearLayout parent and a
        // non-null str.
        if(str.isEmpty()) {
            ((LinearLayout.LayoutParams) this.titleView.getLayoutParams()).height = 0;
            this.titleView.setLayoutParams(this.titleView.getLayoutParams());
        }
    }

    public interface ConfirmListener {
        /**
         * button is the clicked index: 0, 1 or 2.
         */
        void onButtonClicked(int type, int button);

        void onDismissed(int type, boolean cancel);

        /**
         * Runs on the handler with the dialog built, before show(). This is where title, contents
         * and labels can be set.
         */
        void onDialogReady(int type, int flags, ConfirmDialog dialog);
    }
    /**
     * These are assigned only when a listener is given.
     */
    public TextView titleView, contentsView, firstButton, secondButton, thirdButton;
    public ConfirmDialog.ConfirmListener listener = null;
    public ConfirmDialog(Context context, int type, int flags, ConfirmDialog.ConfirmListener listener) {
        this.type = type;
        this.flags = flags;
        // A null listener skips building and posting, so nothing is ever shown.
        if (listener != null) {
            this.listener = listener;
            this.dialog = new Dialog(context);
            // The back key and outside touches cannot cancel the dialog, so onCancel runs only for
            // a cancel() call made in code.
            this.dialog.setCancelable(false);
            this.dialog.setOnCancelListener(this);
            this.dialog.setOnDismissListener(this);
            // It must be requested before setContentView.
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.dialog.setContentView(R.layout.dialog_confirm);

            this.titleView = this.dialog.findViewById(R.id.title);
            this.contentsView = this.dialog.findViewById(R.id.contents);
            this.firstButton = this.dialog.findViewById(R.id.button0);
            this.secondButton = this.dialog.findViewById(R.id.button1);
            this.thirdButton = this.dialog.findViewById(R.id.button2);
            ImageView imageView = this.dialog.findViewById(R.id.imageView);
            // flags 1 hides all buttons, 2 keeps one, 4 keeps two, and 8 keeps three with end
            // backgrounds on the first and third. Other values leave the inflated buttons with no
            // click handling.
            if (this.flags == 1) {
                this.firstButton.setVisibility(View.GONE);
                this.secondButton.setVisibility(View.GONE);
                this.thirdButton.setVisibility(View.GONE);
            } else if (this.flags == 2) {
                this.firstButton.setOnClickListener(this);
                this.firstButton.setBackgroundResource(R.drawable.popup_onebt);
                this.secondButton.setVisibility(View.GONE);
                this.thirdButton.setVisibility(View.GONE);
            } else if (this.flags == 4) {
                this.firstButton.setOnClickListener(this);
                this.firstButton.setBackgroundResource(R.drawable.popup_twobt_left);
                this.secondButton.setOnClickListener(this);
                this.secondButton.setBackgroundResource(R.drawable.popup_twobt_right);
                this.thirdButton.setVisibility(View.GONE);
            } else if (this.flags == 8) {
                this.firstButton.setOnClickListener(this);
                this.firstButton.setBackgroundResource(R.drawable.popup_twobt_left);
                this.secondButton.setOnClickListener(this);
                this.thirdButton.setOnClickListener(this);
                this.thirdButton.setBackgroundResource(R.drawable.popup_twobt_right);
            }
            // Deferred so the caller holds the constructed object before onDialogReady and show()
            // run.
            getHandler().post(new ConfirmDialogShower(this));
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Read by onDismiss and passed as the cancel argument.
        this.cancelled = true;
    }

}
