/*
 * Plays a remote push and then a local push through to a tap. Each notification's content intent
 * builds the launcher activity, and that tap is how the SDK reaches the listeners set on
 * PushController. The remote half also pauses the activity. The stub must then receive open_push
 * with the campaign id, and a start_session whose open type is push_open.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.result.OnLocalPushClickResult;
import com.igaworks.v2.core.result.OnRemotePushClickResult;

import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.push.PushController;
import io.selvedex.sdk.push2.BigTextMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A notification's click opens the launcher; the SDK hands the push to the app's listeners
 * and sends open_push with a push_open session.
 */
public class PushClickTest extends PushHost {

    /** Opens the activity that the notification's content intent names, as a tap does. */
    static ActivityController<LauncherActivity> tap(Notification notification) {
        // The saved intent is what the tap would launch; setup takes the launcher through create,
        // start and resume with it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(LauncherActivity.class, open).setup();
    }

    /**
     * First received event of this name, or null while none has arrived; the awaits poll it.
     */
    static JSONObject event(String name) {
        return server.events().stream().filter(e -> name.equals(e.optString("event_name"))).findFirst().orElse(null);
    }

    @Test
    public void clicksReachTheListenersAndRemoteClickSendsOpenPush() throws Exception {
        started();
        Application app = pushHost();
        // The app was opened before, so this launch is not the first open.
        container().keyValueStore.put(new TypedParam<>(DataKey.STRING_LAST_FIRSTOPEN_ID, "earlier-open", 5, "test", true));
        List<OnRemotePushClickResult> remoteClicks = new ArrayList<>();
        List<OnLocalPushClickResult> localClicks = new ArrayList<>();
        // Assigning the singleton's listeners replaces any set by another test, so these lists see
        // only this test's clicks.
        PushController.getInstance().remotePushClickListener = remoteClicks::add;
        PushController.getInstance().localPushClickListener = localClicks::add;

        // RemotePushTest's payload helper builds the message for notification 31; the campaign id
        // c1 checked later comes from it.
        SelveDexRm.pushBridge.onMessageReceived2(app, remoteMessage(RemotePushTest.payload(31,
                "{\"title\":\"Sale\",\"body\":\"b\"},\"deep_link_url\":\"shop://sale\"")));
        ActivityController<LauncherActivity> launcher = tap(awaitNotification(31));
        await("remote click", 15000, () -> !remoteClicks.isEmpty());
        assertEquals("shop://sale", remoteClicks.get(0).getDeeplink());
        // pause is what lets the stub see open_push and start_session, hence the long wait after
        // it.
        launcher.pause(); // leaving the app sends the events
        await("open_push", 20000, () -> event("open_push") != null);
        assertEquals("string:c1", event("open_push").getJSONObject("param").getString("abx:gf:campaign_id"));
        // The session began from the tap on a non-first launch, so start_session must report
        // push_open.
        assertEquals("string:push_open", event("start_session").getJSONObject("param").getString("abx:open_type"));

        SelveDexRm.pushBridge.sendBigTextPush(app, new BigTextMessage().setEventId(32).setTitle("Local")
                .setDeepLinkUri("shop://cart"), true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the scheduled alarm posts local notification 32, whose tap must reach the local
        // listener with its deep link.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        tap(awaitNotification(32));
        await("local click", 15000, () -> !localClicks.isEmpty());
        assertEquals("shop://cart", localClicks.get(0).getDeeplink());
    }
}
