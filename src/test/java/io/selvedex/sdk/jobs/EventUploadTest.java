/*
 * Keeps events in the SDK's SharedPreferences-backed store and checks when they reach the server.
 * A failed flush leaves them stored until the upload timer sends them, and storing a thirtieth
 * event sends a batch without any flush. stages reads back stage_cleared events by prefix, and
 * storedPreferences reads the raw stored text.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.igaworks.v2.core.AbxGame;
import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.storage2.SharedPrefsLocator;
import io.selvedex.stub.SdkServerStub;
import io.selvedex.testhost.SdkHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Events wait in the SDK's SharedPreferences and go to the server in batches, by the flush
 * command, by the upload timer and once enough of them are stored; a failed send keeps them.
 */
public class EventUploadTest extends SdkHost {
    @Before
    public void startAndResume() throws Exception {
        startSessionOnce();
    }

    /** The stages of the stage_cleared events the server kept whose stage starts with prefix. */
    private static List<String> stages(String prefix) {
        List<String> stages = new ArrayList<>();
        for (JSONObject event : server.events()) {
            String stage = event.optJSONObject("param").optString("abx:stage");
            // Stage values carry the string: prefix, so the given prefix is matched after it.
            if ("stage_cleared".equals(event.optString("event_name")) && stage.startsWith("string:" + prefix)) {
                stages.add(stage);
            }
        }
        return stages;
    }

    /** The SDK's store as written to SharedPreferences. */
    private static String storedPreferences() {
        // Reads the registry's raw text under abx_data_registry_v1, or an empty string when
        // nothing is stored.
        return ((SharedPrefsLocator) container().keyValueStore.storage).sharedPreferences.getString("abx_data_registry_v1", "");
    }

    private static void stageCleared(String stage) {
        AbxGame.stageCleared(new SelveDexRm.GameProperties.StageCleared().setStage(stage));
    }

    @Test
    public void aFailedSendKeepsTheEventsAndTheUploadTimerSendsThemLater() throws Exception {
        server.setAnswer(SdkServerStub.EVENT_BULK_PATH, 500, "{}");
        stageCleared("kept-1");
        stageCleared("kept-2");
        CountDownLatch answered = new CountDownLatch(1);
        controller().submit(SdkController.Command.FLUSH_ALL_EVENTS, (Completion<?>) result -> answered.countDown());
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // The failed request did carry the events; the server just did not keep them.
        assertTrue(server.requests(SdkServerStub.EVENT_BULK_PATH).get(server.requests(SdkServerStub.EVENT_BULK_PATH).size() - 1).body.contains("kept-2"));
        assertEquals(new ArrayList<String>(), stages("kept"));
        // After the failure, the events are written back to the store.
        await("events stored again", 5000, () -> storedPreferences().contains("kept-2"));

        server.setAnswer(SdkServerStub.EVENT_BULK_PATH, 200, "{}");
        // Runs the upload timer's task directly instead of waiting for its schedule.
        container().eventObservable.timerTask.run();
        await("kept events sent", 10000, () -> stages("kept").size() >= 2);
        assertEquals(Arrays.asList("string:kept-1", "string:kept-2"), stages("kept"));
        // A successful send removes the events from the store.
        await("store emptied", 5000, () -> !storedPreferences().contains("kept-2"));
    }

    @Test
    public void thirtyStoredEventsAreSentWithoutAFlush() throws Exception {
        for (int i = 0; i < 29; i++) {
            stageCleared("batch-" + i);
        }
        // Twenty-nine events followed by a pause show that no send happens below thirty.
        Thread.sleep(500);
        assertEquals(0, stages("batch").size());
        stageCleared("batch-29");
        // The thirtieth event sends all thirty, including those stored before it.
        await("30 events sent", 10000, () -> stages("batch").size() == 30);
    }
}
