/*
 * Logs alice in before each test and waits until getUserId returns her, then checks three calls
 * against the server: setting and reading the subscription status, sending a CI property, and
 * fetching attribution data. Each result comes through a callback into an AtomicReference that is
 * polled until it is set. The server's recorded request bodies show that each call carried alice's
 * user_id.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.result.GetAttributionDataResult;
import com.igaworks.v2.core.result.GetSubscriptionStatusResult;
import com.igaworks.v2.core.result.OnDeferredDeeplinkResult;
import com.igaworks.v2.core.result.SetCiProfileResult;
import com.igaworks.v2.core.result.SetSubscriptionStatusResult;

import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.stub.SdkServerStub;
import io.selvedex.testhost.SdkHost;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The logged-in user's subscription status, CI profile and attribution data. */
public class UserProfileTest extends SdkHost {

    @Before
    public void loggedIn() {
        started();
        resumeActivity();
        controller().submit(SdkController.Command.LOGIN, "alice");
        // Every request below depends on this id, so the wait must finish before any test body
        // runs.
        await("user id", 15000, () -> "alice".equals(SelveDexRm.getUserId()));
    }

    @Test
    public void subscriptionStatusThatIsSetIsWhatALaterGetReturns() throws Exception {
        // Only the marketing and night flags are set; the informative flag is left unset and reads
        // back as UNDEFINED.
        SubscriptionStatus status = new SubscriptionStatus.Builder()
                .setMarketingNotificationFlag(SubscriptionStatus.Type.SUBSCRIBED)
                .setMarketingNotificationAtNightFlag(SubscriptionStatus.Type.UNSUBSCRIBED).marketingSetting;
        AtomicReference<SetSubscriptionStatusResult> set = new AtomicReference<>();
        SelveDexRm.pushBridge.setSubscriptionStatus2(status, set::set);
        // The callback comes from another thread, so the reference is polled rather than read at
        // once.
        await("set result", 15000, () -> set.get() != null);
        assertTrue(set.get().toString(), set.get().isSuccess());

        AtomicReference<GetSubscriptionStatusResult> get = new AtomicReference<>();
        SelveDexRm.pushBridge.getSubscriptionStatus2(get::set);
        await("get result", 15000, () -> get.get() != null);
        assertTrue(get.get().toString(), get.get().isSuccess());
        assertEquals(SubscriptionStatus.Type.SUBSCRIBED, get.get().getMarketingNotificationFlag());
        assertEquals(SubscriptionStatus.Type.UNSUBSCRIBED, get.get().getMarketingNotificationAtNightFlag());
        assertEquals(SubscriptionStatus.Type.UNDEFINED, get.get().getInformativeNotificationFlag());
        // The first request to the profile path carries the logged-in user's id.
        assertEquals("alice", server.requests(SdkServerStub.USERS_PATH + "profile").get(0).json().getString("user_id"));
    }

    @Test
    public void ciPropertyIsSentForTheUser() throws Exception {
        AtomicReference<SetCiProfileResult> result = new AtomicReference<>();
        SelveDexRm.pushBridge.setCiProperty2("kakao_id", "k1", result::set);
        await("CI result", 15000, () -> result.get() != null);
        assertTrue(result.get().toString(), result.get().isSuccess());
        // The CI call posts to the ci/update path, with the property nested under
        // user_ci_properties.
        JSONObject sent = server.requests(SdkServerStub.USERS_PATH + "ci/update").get(0).json();
        assertEquals("alice", sent.getString("user_id"));
        assertEquals("k1", sent.getJSONObject("user_ci_properties").getString("kakao_id"));
    }

    @Test
    public void attributionDataComesBackForTheNamespace() throws Exception {
        AtomicReference<GetAttributionDataResult> result = new AtomicReference<>();
        controller().submit(SdkController.Command.GET_ATTRIBUTION_DATA, "campaign",
                (SelveDexRm.GetAttributionDataCallback) result::set);
        await("attribution result", 15000, () -> result.get() != null);
        assertTrue(result.get().toString(), result.get().isSuccess());
        // The server's answer gives an ORGANIC result and echoes the requested namespace back in
        // the attribution data.
        assertEquals(OnDeferredDeeplinkResult.Result.ORGANIC, result.get().getResult());
        assertEquals("campaign", result.get().getAttributionData().getString("namespace"));
        assertEquals("alice", server.requests(SdkServerStub.ATTRIBUTION_PATH).get(0).json().getString("user_id"));
    }
}
