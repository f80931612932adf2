/*
 * Builds an auth-result dialog from the dialog_commcenter layout, and its listener is an
 * IntroActivity. The constructor lays out zero to three buttons by flags and posts an
 * AuthMessageUpdater. That updater sets the title, message and button labels from type and then
 * shows the dialog. A button click reports the type and button index to
 * IntroActivity.onAuthDialogResult and dismisses. onDismiss then drops the handler reference and
 * the listener, which stops any pending updater from showing the dialog.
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
import com.obtalor.tcms.tcms.activity.IntroActivity;

public class CommCenterDialog extends DialogBase implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    /**
     * Must be an IntroActivity, because onClick and AuthMessageUpdater cast it. It is set to null
     * on dismiss.
     */
    public CommCenterListener listener = null;
    public TextView titleView, contentsView, firstButton, secondButton, thirdButton;

    @Override
    public void onClick(View view) {
        // Button ids map to indexes 0, 1 and 2. A click on any other view returns before
        // dismissing.
        int id = view.getId();
        if (id != R.id.button0) {
            if (id != R.id.button1) {
                if (id != R.id.button2) {
                    return;
                }
                if (getListener() != null) {
                    ((IntroActivity) getListener()).onAuthDialogResult(this.type, 2);
                }
            } else if (getListener() != null) {
                ((IntroActivity) getListener()).onAuthDialogResult(this.type, 1);
            }
        } else if (getListener() != null) {
            ((IntroActivity) getListener()).onAuthDialogResult(this.type, 0);
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    /**
     * Returns the field as it is, so it yields null after onDismiss or when no listener was given.
     */
    public CommCenterListener getListener() {
        CommCenterListener listener = this.listener;
        if (listener != null) {
            return listener;
        }
        return null;
    }

    /**
     * With a null listener nothing is built or posted, and no view field is assigned.
     */
    public CommCenterDialog(Context context, int type, int flags, CommCenterListener listener) {
        this.type = type;
        this.flags = flags;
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
            this.dialog.setContentView(R.layout.dialog_commcenter);

            this.titleView =  this.dialog.findViewById(R.id.title);
            this.contentsView =  this.dialog.findViewById(R.id.contents);
            this.firstButton = this.dialog.findViewById(R.id.button0);
            this.secondButton = this.dialog.findViewById(R.id.button1);
            this.thirdButton = this.dialog.findViewById(R.id.button2);
            ImageView imageView = this.dialog.findViewById(R.id.imageView);
            // flags picks the layout: 1 hides every button, 2 keeps one, 4 keeps two, and 8 keeps
            // three with end backgrounds on the first and third. Any other value leaves the
            // buttons as inflated, with no click handler.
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
            // Deferred through the handler so the dialog is filled and shown after the constructor
            // returns.
            getHandler().post(new AuthMessageUpdater(this));
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.cancelled = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared here so the handler and listener are no longer held. Unlike ConfirmDialog, the
        // listener is not told of the dismiss.
        if (handlerRef != null) {
            handlerRef.clear();
        }
        handlerRef = null;
        listener = null;
    }


    public void setButtonTexts(String[] list) {
        if (dialog == null) {
        } else {
            if (list != null && list.length > 0) {
                // Labels go to buttons in index order, so ["A", "B"] sets the first two and leaves
                // the third unchanged. Entries past index 2 are ignored, and a null or empty list
                // changes nothing.
                int i = 0;
                while (true) {
                    if (i != 0) {
                        if (i != 1) {
                            if (i == 2) {
                                this.thirdButton.setText(list[i]);
                            }
                        } else {
                            this.secondButton.setText(list[i]);
                        }
                    } else {
                        this.firstButton.setText(list[i]);
                    }
                    if (i >= list.length - 1) {
                        return;
                    }
                    i++;
                }
            }
        }
    }

    public void setTitle(String str) {
        if (dialog == null) {
            return;
        }
        this.titleView.setText(str);
        // An empty title collapses the view to zero height. The cast needs a LinearLayout parent,
        // and str must not be null.
        if (str.isEmpty()) {
            ((LinearLayout.LayoutParams) this.titleView.getLayoutParams()).height = 0;
            this.titleView.setLayoutParams(this.titleView.getLayoutParams());
        }
    }

    /**
     * A marker type with no methods. The callbacks are reached by casting to IntroActivity.
     */
    public interface CommCenterListener {
    }
}
