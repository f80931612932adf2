/*
 * Shows a pushed message over the lock screen, turning the screen on and dismissing the keyguard.
 * The title and text come from a MessageData extra, and either button closes the screen; button0
 * first opens IntroActivity.
 */
package com.obtalor.tcms.tcms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.datas.MessageData;

public class LockActivity extends Activity implements View.OnClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        Window wi = this.getWindow();
        wi.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        TextView title = (TextView) findViewById(R.id.title);
        TextView content = (TextView) findViewById(R.id.contents);
        TextView button0 = (TextView) findViewById(R.id.button0);
        TextView button1 = (TextView) findViewById(R.id.button1);

        button1.setOnClickListener(this);
        button0.setOnClickListener(this);

        Intent intent = getIntent();
        // get GCM data
        if (intent != null) {
            MessageData gcmData = (MessageData) intent.getSerializableExtra("tcms3.intent.extra.GCM_OBJECT");
            // The regex matches the two characters backslash and n, and the replacement writes a
            // newline. So a message sent with a literal \n shows a line break.
            title.setText(gcmData.getTitle().replaceAll("\\\\n", "\\\n"));
            content.setText(gcmData.getMessage().replaceAll("\\\\n", "\\\n"));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button0) {
            Intent intent = new Intent(LockActivity.this, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        // Every click finishes, whichever button it came from.
        finish();
    }
}
