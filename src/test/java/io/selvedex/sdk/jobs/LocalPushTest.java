/*
 * Tests local pushes: each push sent through pushBridge schedules one alarm and one recorded push
 * event, and cancelling by event id removes both. Firing an alarm through Robolectric's
 * ShadowAlarmManager posts the notification, with big-text or big-picture style.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.push2.BigPictureMessage;
import io.selvedex.sdk.push2.BigTextMessage;
import io.selvedex.sdk.push3.PushCanceller;
import io.selvedex.sdk.ui.push.models.PushEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** A local push is kept as an alarm and listed; when it fires it is shown; a cancel drops it. */
public class LocalPushTest extends PushHost {

    @Test
    public void scheduledPushIsListedFiresAsNotificationAndCanBeCancelled() {
        started();
        Application app = pushHost();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // setSecond sets the delay before the alarm goes off, and the event id is also the
        // notification id that awaitNotification waits for.
        SelveDexRm.pushBridge.sendBigTextPush(app, new BigTextMessage().setSecond(60).setEventId(21).setTitle("Reminder")
                .setContentText("Your cart").setBigText("Your cart is waiting"), true);
        SelveDexRm.pushBridge.sendBigPicturePush(app, new BigPictureMessage().setSecond(120).setEventId(22).setTitle("Later"), true);
        // Two sends give two alarms and two recorded events, one of each per push.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(2, SelveDexRm.pushBridge.getPushEvents().size());

        // Cancelling event 22 removes its recorded event and its alarm, leaving only event 21.
        PushCanceller.cancelReservedPush(app, 22, SelveDexRm.pushBridge.pushEventRecorder);
        List<PushEvent> events = SelveDexRm.pushBridge.getPushEvents();
        assertEquals(1, events.size());
        assertEquals(21, events.get(0).eventId);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The single alarm left belongs to event 21, so firing it posts the Reminder notification.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        Notification shown = awaitNotification(21);
        assertEquals("Reminder", title(shown));
        assertEquals("Your cart", text(shown));
        assertEquals("Your cart is waiting", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));

        // A big picture shows its summary under the picture.
        server.setFile(RemotePushTest.PICTURE, RemotePushTest.PNG);
        // The picture URL's path is the one the server now serves with PNG bytes.
        SelveDexRm.pushBridge.sendBigPicturePush(app, new BigPictureMessage().setSecond(60).setEventId(23).setTitle("Sale")
                .setSummaryText("Half price").setBigPictureUrl("https://static.tracker.example" + RemotePushTest.PICTURE), true);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // The test takes the last alarm in the list as the one just scheduled for event 23.
        alarms.fireAlarm(scheduled.get(scheduled.size() - 1));
        shown = awaitNotification(23);
        // The template extra is the name of the style class, which shows the picture style was
        // applied.
        assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Half price", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)));
    }
}
