package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.graphics.Color;
import android.os.Looper;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.stub.SdkServerStub;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * The push settings are sent with set_push and used by later notifications; while the SDK
 * is paused no push is shown.
 */
public class PushSettingsTest extends PushHost {

    static void push(Application app, int id) {
        SelveDexRm.pushBridge.onMessageReceived2(app, remoteMessage(RemotePushTest.payload(id, "{\"title\":\"t\",\"body\":\"b\"}")));
    }

    @Test
    public void settingsAreSentAndUsedAndAPausedSdkShowsNoPush() throws Exception {
        started();
        Application app = pushHost();
        ActivityController<Activity> activity = resumeActivity();
        SelveDexRm.pushBridge.setFCMRegistrationId("token-1");
        SelveDexRm.pushBridge.setPushEnabled(true);
        SelveDexRm.pushBridge.setPushProperties(Notification.PRIORITY_HIGH, Notification.VISIBILITY_PUBLIC);
        SelveDexRm.pushBridge.setNotificationColor(null, null, SelveDexRm.PushColor.RED);
        activity.pause(); // leaving the app sends the events

        await("set_push", 20000, () -> server.events().stream().filter(e -> "set_push".equals(e.optString("event_name"))).count() == 2);
        SdkServerStub.Received upload = server.requests(SdkServerStub.EVENT_BULK_PATH).stream()
                .filter(r -> r.body.contains("set_push")).findFirst().get();
        JSONObject identity = upload.json().getJSONObject("common").getJSONObject("identity");
        assertEquals("token-1", identity.getString("registration_id"));
        assertTrue(identity.getBoolean("is_push_enable"));

        push(app, 41);
        Notification shown = awaitNotification(41);
        assertEquals(Color.RED, shown.color);
        assertEquals(Notification.VISIBILITY_PUBLIC, shown.visibility);
        assertEquals(Notification.PRIORITY_HIGH, shown.priority);

        // A paused SDK (as a received config stores it) shows no push; once resumed, pushes show again.
        container().keyValueStore.put(new TypedParam<>(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 1L, 5, "test", true));
        push(app, 42);
        shadowOf(Looper.getMainLooper()).idle(); // the receiver has its broadcast
        container().keyValueStore.put(new TypedParam<>(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0L, 5, "test", true));
        push(app, 43);
        awaitNotification(43);
        assertNull(shadowOf(notificationManager()).getNotification(42));

        // Quiet hours 22:00 to 07:00 hold at 06:00 on a month's last day (as isDoNotDisturb builds the range).
        assertTrue(SelveDexRm.pushBridge.isTimeInRange(new Date(126, 0, 31, 6, 0),
                new Date(126, 0, 31, 22, 0), new Date(126, 0, 31, 7, 0)));
    }
}
