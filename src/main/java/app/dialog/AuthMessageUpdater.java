/*
 * Fills in and shows a CommCenterDialog one handler message after its constructor posts this
 * runnable. For type 9 it sets the auth-failure text and its button labels, and for type 10 the
 * timeout text with another label set. Any other type is shown as built. Nothing happens once
 * onDismiss has cleared the owner's listener.
 */
package app.dialog;

import android.app.Activity;

import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.activity.IntroActivity;

public class AuthMessageUpdater implements Runnable {
        public final CommCenterDialog owner;

        public AuthMessageUpdater(CommCenterDialog owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            if (this.owner.getListener() != null) {
                CommCenterDialog.CommCenterListener listener = this.owner.getListener();
                CommCenterDialog commCenterDialog = this.owner;
                int type = commCenterDialog.type;
                // The listener must be an IntroActivity, because this cast throws for any other
                // CommCenterListener.
                Activity activity = (IntroActivity) listener;
                if (commCenterDialog != null) {
                    if (type == 9) {
                        commCenterDialog.setTitle("");
                        String message = activity.getString(R.string.dialog_auth_fail);
                        if (commCenterDialog.dialog != null) {
                            commCenterDialog.contentsView.setText(message);
                        }
                        commCenterDialog.setButtonTexts(activity.getResources().getStringArray(R.array.dialog_authfail_button));
                    } else if (type == 10) {
                        commCenterDialog.setTitle("");
                        String message = activity.getString(R.string.dialog_auth_timeout);
                        if (commCenterDialog.dialog != null) {
                            commCenterDialog.contentsView.setText(message);
                        }
                        commCenterDialog.setButtonTexts(activity.getResources().getStringArray(R.array.dialog_happytalk_button));
                    }
                }

                // Shown only while a listener is still set, so a dialog dismissed before this runs
                // stays closed.
                this.owner.dialog.show();
            }
        }
    }
