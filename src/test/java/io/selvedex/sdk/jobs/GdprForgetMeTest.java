/*
 * Drives the forget-me flow against the stub server in three steps: a failing answer, then a
 * refused restart, then a second bridge built over the same stored data with a success answer. At
 * each step the test counts erasure requests, expecting 1, then 2, then 3. It also reads the
 * stored forget-me and server-sync flags. The forget-me flag stays 1 throughout, while server sync
 * goes from 0 to 1 only after the server answers 200.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.controller.DisabledSelveDexApi;
import io.selvedex.sdk.controller.PushBridge;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.testhost.SdkHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Forget me sends an erasure request, stores the flag and keeps the SDK disabled. */
public class GdprForgetMeTest extends SdkHost {
    /**
     * Request path of the erasure call, used both to set the stub's answer and to count the
     * requests it received.
     */
    static final String GDPR = "/api/opengdpr_requests";

    @Test
    public void forgetMeIsSentUntilTheServerTakesItAndTheSdkStaysDisabled() throws Exception {
        started();
        resumeActivity();
        DataRegistry registry = container().keyValueStore;
        // A 500 answer leaves the request unaccepted, so the server-sync flag must still read 0
        // further down.
        server.setAnswer(GDPR, 500, "{}");

        controller().forgetMe();
        assertTrue(server.awaitRequests(GDPR, 1, 10000));
        // Disabling does not complete on the calling thread, so the test polls for the disabled
        // API for up to ten seconds.
        await("disabled", 10000, () -> controller().abxContext instanceof DisabledSelveDexApi);
        assertTrue(SelveDexRm.isSelvedexDisabled());
        JSONObject erasure = server.requests(GDPR).get(0).json();
        assertEquals("erasure", erasure.getString("subject_request_type"));
        // The erasure names the device by the stored ADID; comparing against the store's own value
        // keeps the test free of a fixed id.
        assertEquals(registry.getString(DataKey.STRING_ADID, null),
                erasure.getJSONArray("subject_identities").getJSONObject(0).getString("identity_value"));
        assertEquals(1L, registry.getLong(DataKey.LONG_GDPR_FORGETME, 0L));
        // The default of -1 tells a key that was never written apart from a stored 0, the
        // not-yet-synced value.
        assertEquals(0L, registry.getLong(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, -1L));

        // A restart is refused while forgotten.
        assertEquals("failure", DeleteUserDataTest.run(SdkController.Command.RESTART_SDK, "", true));
        // A second erasure request must arrive after the refused restart, so the count here is
        // two.
        assertTrue(server.awaitRequests(GDPR, 2, 10000));

        // The app's next start on the stored data: GdprRequestTask sends the request again, now
        // taken, and that start ends disabled too.
        server.setAnswer(GDPR, 200, "{}");
        PushBridge next = new PushBridge(RuntimeEnvironment.getApplication(), "SelveDexAppKey00000001",
                "SelveDexSecret00000001", null, true);
        SdkController nextController = (SdkController) next.controller;
        await("next start disabled", 10000, () -> nextController.abxContext instanceof DisabledSelveDexApi);
        assertTrue(server.awaitRequests(GDPR, 3, 10000));
        // The default here is 0, so this passes only once the accepted request has been stored as
        // 1.
        assertEquals(1L, ((ServiceContainer) next.component).keyValueStore
                .getLong(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0L));
        assertTrue(SelveDexRm.isSelvedexDisabled());
    }
}
