/*
 * Feeds title and body maps to GCMListenerService.onMessageReceived, then reads back the posted
 * notification and the settings it writes; onNewToken is checked through the stored token.
 * receive() runs the main looper for 100 ms so posted work finishes, and fetches the notification
 * by its fixed id. It then cancels everything, so each call sees only its own notification, or
 * null when none was posted.
 */
package com.obtalor.tcms.tcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.gcm.GCMListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Push messages and the message parsing they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * Titles that must match exactly to mark a delay: LATE stores postponeType 1, PREVIOUS_LATE
     * stores 2.
     */
    static final String LATE = "차량의 반납이 지연되고 있습니다.";
    static final String PREVIOUS_LATE = "이전 차량의 반납이 지연되고 있습니다.";

    GCMListenerService push;

    @Before
    public void setUp() {
        TestApp.reset();
        // The service is only created, not started, so the tests call its callbacks themselves.
        push = Robolectric.buildService(GCMListenerService.class).create().get();
    }

    /** Delivers a push and returns the posted notification (null if none). */
    Notification receive(String title, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", body);
        push.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        NotificationManager nm = (NotificationManager) TestApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(889632);
        // Cleared so that a later message that posts nothing reads null rather than this
        // notification.
        nm.cancelAll();
        return n;
    }

    static String text(Notification n, String key) {
        // Throws NullPointerException if the notification lacks that extra.
        return n.extras.getCharSequence(key).toString();
    }

    // A notification is posted; a delay message stores the postpone; a new token is stored.
    @Test
    public void notificationPostponeAndToken() {
        Notification n = receive("공지사항", "[TCMS] 알림\n\n공지사항\n점검 안내\n내일 02시");
        assertEquals("공지사항", text(n, Notification.EXTRA_TITLE));
        // The header line, the blank line and the title line are dropped, and each remaining line
        // keeps a trailing newline.
        assertEquals("점검 안내\n내일 02시\n", text(n, Notification.EXTRA_TEXT));
        assertEquals(0, TestApp.settings().getPostponeType());

        n = receive(LATE, "[TCMS] 알림\n\n" + LATE + "\n예약번호 : R1001\n반납 예정 : 23:00");
        assertEquals(LATE, text(n, Notification.EXTRA_TITLE));
        SettingData data = TestApp.settings();
        // The reservation id R1001 is read from the body, and the lines after the title are stored
        // as the message.
        assertEquals(1, data.getPostponeType());
        assertEquals("R1001", data.getPostponeReservationId());
        assertEquals(LATE, data.getMessageData().getTitle());
        assertEquals("예약번호 : R1001\n반납 예정 : 23:00\n", data.getMessageData().getMessage());

        push.onNewToken("token-2");
        assertEquals("token-2", TestApp.settings().getGcmToken());

        // A message with a body and no title is still shown.
        assertNotNull(receive(null, "[TCMS] 알림\n\n공지사항\n점검 안내"));
    }

    // Parsing: the § marker shows the body from its first line; without the app-name header lines
    // start one earlier; the number after "예약번호" is the text between the first two colons; titles
    // must match exactly; empty bodies and tokens are ignored.
    @Test
    public void messageParsingRules() {
        Notification n = receive("§공지", "[TCMS] 알림\n1\n2\n3\n4\n5\n6\n7\n8");
        assertEquals("공지", text(n, Notification.EXTRA_TITLE));
        // With § the title loses the marker and the text starts at the header line. Only eight
        // lines are shown, so "8" is cut.
        assertEquals("[TCMS] 알림\n1\n2\n3\n4\n5\n6\n7\n", text(n, Notification.EXTRA_TEXT));

        n = receive(PREVIOUS_LATE, "예약번호 : R0\n" + PREVIOUS_LATE + "\n예약번호: 12:30");
        // Without the header, the shown text starts one line earlier, at the third line, so the R0
        // line before the title is skipped.
        assertEquals("예약번호: 12:30\n", text(n, Notification.EXTRA_TEXT));
        assertEquals(2, TestApp.settings().getPostponeType());
        // The id comes from "예약번호: 12:30": between its first two colons is " 12", stored as "12".
        assertEquals("12", TestApp.settings().getPostponeReservationId());

        // Fresh settings, so postponeType starts at 0 for the checks below.
        TestApp.save(new SettingData());
        receive("차량의 반납이 지연되고 있습니다", "[TCMS]\n\n예약번호 : R1001");
        // A title missing its final period, or with a trailing space, is not treated as a delay
        // message.
        receive(LATE + " ", "[TCMS]\n\n예약번호 : R1001");
        assertEquals(0, TestApp.settings().getPostponeType());
        // An empty body and the text "null" both post nothing and leave postponeType at 0.
        assertNull(receive(LATE, ""));
        assertNull(receive(LATE, "null"));
        assertEquals(0, TestApp.settings().getPostponeType());

        push.onNewToken("token-1");
        // An empty token leaves the previously stored one in place.
        push.onNewToken("");
        assertEquals("token-1", TestApp.settings().getGcmToken());
    }
}
