/*
 * Covers screens that appear outside the normal flow: LockActivity showing a pushed MessageData,
 * InterruptActivity raised by airplane-mode and connectivity changes, and NotificationReceiver's
 * tap broadcast. Each test builds activities with Robolectric, presses buttons, and reads the next
 * started activity from the shadows. IntroActivity is the target both for opening the app and,
 * with the AppExit extra, for closing it. Airplane mode is written straight into Settings.Global,
 * and InterruptActivity acts on its current value when resumed. That is why the third test toggles
 * it between pause and resume.
 */
package com.obtalor.tcms.tcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.obtalor.tcms.tcms.activity.IntroActivity;
import com.obtalor.tcms.tcms.activity.LockActivity;
import com.obtalor.tcms.tcms.activity.interrupt.InterruptActivity;
import com.obtalor.tcms.tcms.datas.MessageData;
import com.obtalor.tcms.tcms.receiver.NotificationReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The lock-screen message and the system interruptions. */
@RunWith(RobolectricTestRunner.class)
public class SystemScreensTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void lockScreenShowsThePushedMessageAndItsFirstButtonOpensTheApp() {
        MessageData message = new MessageData();
        // The literal backslash-n pairs in the title and message come out as real line breaks on
        // screen.
        message.setTitle("Return\\nsoon");
        message.setMessage("Your car\\nis due");
        // The message travels under the extra key from which LockActivity takes the pushed object.
        Intent intent = new Intent(TestApp.context(), LockActivity.class).putExtra("tcms3.intent.extra.GCM_OBJECT", message);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        assertEquals("Return\nsoon", ((TextView) lock.findViewById(R.id.title)).getText().toString());
        assertEquals("Your car\nis due", ((TextView) lock.findViewById(R.id.contents)).getText().toString());

        lock.findViewById(R.id.button0).performClick();
        Intent open = shadowOf(lock).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());
        // IntroActivity is started in a new task, and the lock screen finishes itself.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(lock.isFinishing());

        // The second button only closes the screen.
        LockActivity other = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        other.findViewById(R.id.button1).performClick();
        assertNull(shadowOf(other).getNextStartedActivity());
        assertTrue(other.isFinishing());
    }

    @Test
    public void airplaneModeShowsItsDialogWhoseButtonExitsAndANotificationTapOpensTheApp() {
        // The setting is turned on before the broadcast is sent. Idling delivers the broadcast,
        // which starts InterruptActivity carrying the same action.
        Settings.Global.putInt(TestApp.context().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        TestApp.context().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent interrupt = shadowOf(TestApp.context()).getNextStartedActivity();
        assertEquals(InterruptActivity.class.getName(), interrupt.getComponent().getClassName());
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, interrupt.getAction());

        // Robolectric only records started activities and does not launch them, so the screen is
        // built here from the recorded intent.
        InterruptActivity screen = Robolectric.buildActivity(InterruptActivity.class, interrupt).setup().get();
        // Idling makes sure a dialog shown through a posted step is up before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(TestApp.context().getString(R.string.dialog_airplane_contents), TestApp.text(dialog, R.id.contents));
        dialog.findViewById(R.id.button0).performClick();
        Intent exit = shadowOf(screen).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("AppExit", false));
        // AppExit together with CLEAR_TOP is the exit request, and the next step shows that it
        // makes a running IntroActivity finish.
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());

        // The running intro closes when the exit intent reaches it.
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        intro.newIntent(exit);
        assertTrue(intro.get().isFinishing());

        // The notification's tap broadcast opens the app.
        TestApp.context().sendBroadcast(new Intent(TestApp.context(), NotificationReceiver.class).setAction("tcms3.intent.action.NOTI"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(TestApp.context()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());
        // Without AppExit, the intro is opened rather than closed.
        assertFalse(open.getBooleanExtra("AppExit", false));
    }

    @Test
    public void interruptScreenClosesWhenTheConditionIsGoneAndNeverStacksDialogs() {
        // The screen is built directly from an intent with the airplane action and the setting on,
        // with no broadcast involved.
        Intent airplane = new Intent(TestApp.context(), InterruptActivity.class).setAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        Settings.Global.putInt(TestApp.context().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        ActivityController<InterruptActivity> controller = Robolectric.buildActivity(InterruptActivity.class, airplane).setup();
        InterruptActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog first = ShadowDialog.getLatestDialog();
        // A second resume with the setting still on is the case where a second dialog could be
        // stacked on the first.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("resuming again keeps the one dialog", first, ShadowDialog.getLatestDialog());
        assertTrue(first.isShowing());

        // Airplane mode off: the dialog closes and the screen finishes without exiting the app.
        Settings.Global.putInt(TestApp.context().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // Resuming after the setting is cleared closes the dialog and finishes the screen without
        // starting IntroActivity. The button, by contrast, sends AppExit.
        controller.pause().resume();
        assertFalse(first.isShowing());
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A connectivity change just closes the screen.
        Intent connectivity = new Intent(TestApp.context(), InterruptActivity.class).setAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // With the connectivity action, the screen finishes during setup and starts nothing.
        InterruptActivity other = Robolectric.buildActivity(InterruptActivity.class, connectivity).setup().get();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }
}
