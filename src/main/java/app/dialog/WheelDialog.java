/*
 * A plain Dialog built with the wheel style resource and nothing else.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;

import com.obtalor.tcms.tcms.R;

public class WheelDialog extends Dialog {

    public WheelDialog(Context context) {
        super(context, R.style.wheel);
    }
}
