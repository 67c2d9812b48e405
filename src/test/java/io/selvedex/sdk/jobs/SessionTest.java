/*
 * Drives one activity through resume, pause and resume again, and checks each session event by
 * reading the params of events the server captured. sent filters captured events by event_name,
 * and awaitSent polls until the nth one exists. Referrer values go into the DataRegistry after the
 * SDK has marked its referrer step complete and before the first resume, so first_open carries
 * them. The end_session timer task and the flusher task are run directly instead of waiting for
 * their delays.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.selvedex.sdk.autoevent.SessionTracker;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.event.InstallReferrerTracker;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.testhost.SdkHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * The activity lifecycle starts a session with first_open (carrying the install
 * referrer values the SDK stored), ends it after the pause delay, starts the next one with
 * basic_open, and a new day gives daily_first_open. In Robolectric the Play Store's referrer
 * service is absent, so the referrer step ends on its own failure path.
 */
public class SessionTest extends SdkHost {

    /**
     * Keeps the param object of each captured event with this name, in the server's order; an
     * event without a param adds null.
     */
    private static List<JSONObject> sent(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : server.events()) {
            if (name.equals(event.optString("event_name"))) {
                found.add(event.optJSONObject("param"));
            }
        }
        return found;
    }

    /**
     * count is 1-based: awaitSent("start_session", 2) waits for two such events and returns the
     * second one's params.
     */
    private static JSONObject awaitSent(String name, int count) {
        await(count + " " + name, 10000, () -> sent(name).size() >= count);
        return sent(name).get(count - 1);
    }

    @Test
    public void aSessionStartsEndsAndTheNextOneAndANewDayAreReported() throws Exception {
        started();
        DataRegistry registry = container().keyValueStore;
        // Waits until the referrer step has recorded that it finished, so the values put below are
        // written after it has run.
        await("referrer step completed", 10000, () -> registry.getBoolean(DataKey.BOOLEAN_IS_INSTALL_REFERRER_COMPLETED, false));
        // The Play Store's answer cannot be had here; its values are stored as
        // InstallReferrerTracker stores them when it answers.
        String tracker = InstallReferrerTracker.class.getName();
        registry.put(new TypedParam<>(DataKey.STRING_REFERRER, "abx_tid=adkey-1&utm_source=test", 5, tracker, true));
        registry.put(new TypedParam<>(DataKey.STRING_CLICK_ADKEY, "adkey-1", 5, tracker, true));
        registry.put(new TypedParam<>(DataKey.LONG_MARKET_INSTALL_BTN_CLICKED, 1700000000L, 5, tracker, true));

        ActivityController<Activity> activity = resumeActivity();
        JSONObject firstOpen = awaitSent("start_session", 1);
        // Params come back as "type:value" strings, e.g. "long:1700000000" for the stored
        // LONG_MARKET_INSTALL_BTN_CLICKED.
        assertEquals("string:first_open", firstOpen.getString("abx:open_type"));
        assertEquals("string:abx_tid=adkey-1&utm_source=test", firstOpen.getString("abx:referrer"));
        assertEquals("string:adkey-1", firstOpen.getString("abx:click_adkey"));
        assertEquals("long:1700000000", firstOpen.getString("abx:market_install_btn_clicked"));

        // The pause schedules end_session on the session's timer; its task is run here instead of
        // waiting for the delay.
        activity.pause();
        SessionTracker session = container().eventTracker;
        // timerTask stays null until the pause has scheduled end_session; running it calls the
        // same task the delay would.
        await("end_session scheduled", 10000, () -> session.timerTask != null);
        session.timerTask.run();
        awaitSent("end_session", 1);

        // Moves the main looper's clock five seconds on before the second resume; idle() then runs
        // whatever the resume posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The second start of this install is reported as basic_open, not a second first_open.
        assertEquals("string:basic_open", awaitSent("start_session", 2).getString("abx:open_type"));

        // The day-change timer finds the date of an earlier day stored.
        await("session started", 10000, () -> session.sessionState.isSessionStarted.get());
        registry.put(new TypedParam<>(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, "20000101", 5, SessionTest.class.getName(), true));
        // Runs the flusher's task in place of its timer, then FLUSH_ALL_EVENTS with a no-op
        // completion sends whatever was queued.
        container().eventFlusher.task.run();
        controller().submit(SdkController.Command.FLUSH_ALL_EVENTS, (Completion<?>) result -> { });
        awaitSent("daily_first_open", 1);
        // Still one end_session: the new day adds daily_first_open without ending the running
        // session.
        assertEquals(1, sent("end_session").size());
    }
}
