/*
 * Disables the SDK with forgetMe, then checks that event calls are dropped and that flush and
 * action history fetches report failure. The attribution and subscription callbacks still answer,
 * each with its error code.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.igaworks.v2.core.AbxGame;
import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.result.GetAttributionDataResult;
import com.igaworks.v2.core.result.GetSubscriptionStatusResult;
import com.igaworks.v2.core.result.OnDeferredDeeplinkResult;

import io.selvedex.sdk.controller.DisabledSelveDexApi;
import io.selvedex.sdk.controller.SdkController.Command;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.testhost.SdkHost;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/** Once disabled, public calls return early and callbacks get their error codes. */
public class DisabledSdkTest extends SdkHost {

    @Test
    public void disabledSdkDropsPublicCallsAndAnswersCallbacksWithTheirErrors() throws Exception {
        started();
        resumeActivity();
        assertFalse(SelveDexRm.isSelvedexDisabled());
        controller().forgetMe();
        // forgetMe takes effect asynchronously, ending when the controller's context becomes
        // DisabledSelveDexApi.
        await("disabled", 10000, () -> controller().abxContext instanceof DisabledSelveDexApi);
        assertTrue(SelveDexRm.isSelvedexDisabled());

        AbxGame.tutorialComplete();
        // The flush is still answered, but not as a success.
        assertFalse(ActionHistoryTest.done(c -> controller().submit(Command.FLUSH_ALL_EVENTS, c)).isSucceeded());
        // No event the server holds is tutorial_completed; the event's text serves as the
        // assertion message.
        for (JSONObject event : server.events()) {
            assertFalse(event.toString(), "tutorial_completed".equals(event.optString("event_name")));
        }
        assertFalse(ActionHistoryTest.histories(c -> SelveDexRm.pushBridge.fetchActionHistory(null,
                ActionHistoryIdType.ADID, ActionHistoryTest.PUSH, c)).isSucceeded());

        AtomicReference<GetAttributionDataResult> attribution = new AtomicReference<>();
        // Callbacks are not dropped the way events are: each one is answered, so the test can wait
        // for it.
        controller().submit(Command.GET_ATTRIBUTION_DATA, "SelveDexAppKey00000001",
                (SelveDexRm.GetAttributionDataCallback) attribution::set);
        await("attribution answer", 10000, () -> attribution.get() != null);
        assertEquals(-1, attribution.get().getStatusCode());
        assertEquals(OnDeferredDeeplinkResult.Result.UNKNOWN_ERROR, attribution.get().getResult());
        AtomicReference<GetSubscriptionStatusResult> subscription = new AtomicReference<>();
        controller().submit(Command.GET_SUBSCRIPTION_STATUS, (SelveDexRm.GetSubscriptionStatusCallback) subscription::set);
        await("subscription answer", 10000, () -> subscription.get() != null);
        // The subscription result carries its code in result_code rather than in a status code.
        assertEquals(-255, subscription.get().result_code);
    }
}
