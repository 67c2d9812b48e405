/*
 * Checks the remote kill switches by writing them straight into the key-value store while a
 * session runs. First an event is left stored unsent, and then pause is set. The SDK must be
 * disabled yet still deliver the stored view_home, while a new product_view is dropped. Then
 * all-stop is set, and a config request must fail without reaching the stub. namesSent and
 * configRequests read the stub's records for these checks.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.igaworks.v2.core.AbxCommerce;
import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.controller.DisabledSelveDexApi;
import io.selvedex.sdk.domain.model.Result2;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.stub.SdkServerStub;
import io.selvedex.testhost.SdkHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The coded pause and all-stop settings, stored as a received config stores them, disable
 * the SDK. Pause first sends what is stored; all-stop also keeps the SDK from asking for its
 * config again.
 */
public class KillSwitchTest extends SdkHost {

    private static List<String> namesSent() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : server.events()) {
            names.add(event.optString("event_name"));
        }
        return names;
    }

    /**
     * Counts every request whose path contains the config path, compared before and after the
     * all-stop request.
     */
    private static int configRequests() {
        int count = 0;
        for (SdkServerStub.Received request : server.requests()) {
            if (request.path.contains(SdkServerStub.CONFIG_PATH)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void pauseAndAllStopDisableTheSdk() throws Exception {
        started();
        resumeActivity();
        // The first received event shows the session start was uploaded before anything else is
        // recorded.
        assertTrue(server.awaitEvents(1, 10000));
        AbxCommerce.viewHome();
        // view_home must be queued unsent before the pause, so the pause has a stored event to
        // send.
        await("view_home stored", 10000, () -> container().unsentEventManager.loadUnsentEvents().size() > 0);

        container().keyValueStore.put(new TypedParam<>(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 1L, 5, S3ConfigHandler.class.getName(), true));
        assertTrue(SelveDexRm.isSelvedexDisabled());
        assertTrue(controller().abxContext instanceof DisabledSelveDexApi);
        await("stored view_home sent", 10000, () -> namesSent().contains("view_home"));
        AbxCommerce.productView(new SelveDexRm.CommerceProductModel().setProductID("p1"));
        // A fixed half-second gives any send time to happen before checking that product_view
        // never arrived.
        Thread.sleep(500);
        assertFalse(namesSent().contains("product_view"));

        container().keyValueStore.put(new TypedParam<>(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 1L, 5, S3ConfigHandler.class.getName(), true));
        int configRequestsBefore = configRequests();
        CountDownLatch answered = new CountDownLatch(1);
        AtomicReference<Result2.ResultCode> result = new AtomicReference<>();
        // requestAppConfig answers through its callback; the latch lets the test wait up to ten
        // seconds for it.
        container().eventConnector.requestAppConfig((code, message) -> {
            result.set(code);
            answered.countDown();
        });
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertEquals(Result2.ResultCode.FAILURE, result.get());
        // An unchanged count shows the failure came without any config request reaching the stub.
        assertEquals(configRequestsBefore, configRequests());
    }
}
