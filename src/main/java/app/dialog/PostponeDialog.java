/*
 * Builds a postpone dialog from the dialog_postpone layout that can dial phone numbers as well as
 * report clicks. The constructor lays out buttons by flags and posts a PostponeDialogShower. The
 * shower calls onDialogReady so the listener can set labels and call setMessage before the dialog
 * is shown. The listener is held only weakly, so once it is collected the dialog is neither shown
 * nor notified. onDismiss reports the type and cancel state and then drops both references.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.util.CommonUtils;

import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.activity.base.BaseActivity;

import app.ui.base.DialogBase;

import java.lang.ref.WeakReference;

public class PostponeDialog extends DialogBase implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    /**
     * Used to read resources and, cast to BaseActivity, to dial, so it must be a BaseActivity.
     */
    public Context context;
    /**
     * Held weakly so the dialog does not keep the listener alive, which means get() may return
     * null at any time.
     */
    public WeakReference<PostponeListener> listener = null;
    public TextView titleView, contentsView, firstButton, secondButton, thirdButton;
    /**
     * Set by setMessage. button2 dials it when it is non-null.
     */
    public String phoneNumber = null;
    public String userName = null;
    public String reservedTime = null;
    public PostponeDialog(Context context, int type, int flags, PostponeListener listener) {
        this.context = context;
        this.type = type;
        this.flags = flags;
        // A null listener still builds the dialog, but the shower then finds no listener and never
        // shows it.
        this.listener = new WeakReference<PostponeListener>(listener);
        this.dialog = new Dialog(context);
        this.dialog.setCancelable(false);
        this.dialog.setOnCancelListener(this);
        this.dialog.setOnDismissListener(this);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.dialog.setContentView(R.layout.dialog_postpone);

        this.titleView = this.dialog.findViewById(R.id.title);
        this.contentsView = this.dialog.findViewById(R.id.contents);
        this.firstButton = this.dialog.findViewById(R.id.button0);
        this.secondButton = this.dialog.findViewById(R.id.button1);
        this.thirdButton = this.dialog.findViewById(R.id.button2);

        // flags 1 keeps all three buttons in the layout but invisible, unlike the GONE used
        // elsewhere. 2 keeps one, 4 keeps two, and 8 keeps three with end backgrounds on the first
        // and second only.
        if (this.flags == 1) {
            this.firstButton.setVisibility(View.INVISIBLE);
            this.secondButton.setVisibility(View.INVISIBLE);
            this.thirdButton.setVisibility(View.INVISIBLE);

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
            this.secondButton.setBackgroundResource(R.drawable.popup_twobt_right);
            this.thirdButton.setOnClickListener(this);
        }
        // Deferred so the caller holds the object before onDialogReady and show() run.
        getHandler().post(new PostponeDialogShower(this));
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The listener must be told before the references are cleared below. cancelled is true
        // only after a cancel.
        if (getListener() != null) {
            getListener().onDismissed(this.type, this.cancelled);
        }
        if (this.handlerRef != null) {
            this.handlerRef.clear();
        }
        this.handlerRef = null;
        if (this.listener != null) {
            this.listener.clear();
        }
        this.listener = null;
    }

    @Override
    public void onClick(View view) {
        // button0 only dismisses, and no onButtonClicked is sent for it.
        switch (view.getId()) {
            case R.id.button0:
                if (this.dialog != null) {
                    this.dialog.dismiss();
                    break;
                } else {
                    return;
                }
            case R.id.button1:
                // Type 5 dials the centre number from resources instead of calling the listener.
                if (this.type == 5) {
                    CommonUtils.dial((BaseActivity) this.context, this.context.getResources().getString(R.string.url_center_tel));
                } else if (getListener() != null) {
                    getListener().onButtonClicked(this.type, 1);
                }
                if (this.dialog != null) {
                    this.dialog.dismiss();
                    break;
                } else {
                    return;
                }
            case R.id.button2:
                // Dials the number given to setMessage with a tel: prefix. With none set, it only
                // dismisses.
                if (this.phoneNumber != null) {
                    CommonUtils.dial((BaseActivity) this.context, "tel:" + this.phoneNumber);
                }
                if (this.dialog != null) {
                    this.dialog.dismiss();
                    break;
                } else {
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Null after onDismiss or once the weakly held listener has been collected.
     */
    public PostponeListener getListener() {
        if (this.listener != null) {
            return this.listener.get();
        }
        return null;
    }

    /**
     * 버튼 텍스트를 세팅하는 함수
     *
     * @param buttonTextList // 버튼 배열 리스트
     */
    public void setButtonTexts(String[] buttonTextList) {

        // Labels go by index, so ["Close", "Later"] sets the first two buttons. Extra entries and
        // a null or empty array are ignored.
        if (this.dialog != null) {
            if (buttonTextList != null && buttonTextList.length > 0) {
                for (int i = 0; i < buttonTextList.length; i++) {
                    if (i == 0) {
                        this.firstButton.setText(buttonTextList[i]);
                    } else if (i == 1) {
                        this.secondButton.setText(buttonTextList[i]);
                    } else if (i == 2) {
                        this.thirdButton.setText(buttonTextList[i]);
                    }
                }
            }
        }
    }

    /**
     * Relabels only the third button, inserting userName as it is, so a null name prints as
     * "null". Type 5 adds the reserved time, and other types use the shorter label with no time.
     */
    public void setMessage(String phoneNumber, String userName, String reservedTime) {
        this.phoneNumber = phoneNumber;
        this.userName = userName;
        this.reservedTime = reservedTime;
        if (this.type == 5) {
            if (reservedTime != null) {
                // keep only "HH:mm" of the time part
                String[] split = reservedTime.split(" ")[1].split(":");
                this.reservedTime = split[0] + ":" + split[1] + "~";
            }
            this.thirdButton.setText("다음 사용자(" + this.userName + ")에게 연락하기\n\n다음 예약시간 " + this.reservedTime);
            return;
        }
        this.thirdButton.setText("이전 사용자(" + this.userName + ")에게 연락하기");
    }
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Reported as the cancel argument of onDismissed. Only a cancel() call made in code sets
        // it.
        this.cancelled = true;
    }

    public interface PostponeListener {
        /**
         * Runs on the handler before show(), and only while the listener is still reachable.
         */
        void onDialogReady(int type, int flags, PostponeDialog dialog);

        /**
         * Sent only for button1 with a type other than 5, with button set to 1.
         */
        void onButtonClicked(int type, int button);

        void onDismissed(int type, boolean cancel);
    }
}
