/*
 * Has the server hold a deferred deeplink for this device's ADID, then checks that the first
 * activity resume fetches it. The deeplink reaches an observer as a conversion, and the request
 * marks the open as a first open.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;

import com.igaworks.v2.core.result.OnDeferredDeeplinkResult;

import io.selvedex.sdk.data.DeeplinkResult;
import io.selvedex.sdk.event.DeeplinkNotifier;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.testhost.SdkHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The first open asks the server for a deferred deeplink, and the one it holds reaches the app. */
public class DeferredDeeplinkTest extends SdkHost {

    @Test
    public void firstOpenGetsTheDeeplinkTheServerHoldsForTheDevice() throws Exception {
        started();
        // The ADID is read from the store after started(), so the deeplink is registered between
        // start and resume.
        server.setDeferredDeeplink(container().keyValueStore.getString(DataKey.STRING_ADID, null), "selvedex://shop/item?id=7", 0);
        // The app listens before its first screen opens, wrapping each answer as its result.
        List<OnDeferredDeeplinkResult> results = new CopyOnWriteArrayList<>();
        DeeplinkNotifier.InstanceHolder.INSTANCE.observers.add((DeeplinkResult r) ->
                results.add(new OnDeferredDeeplinkResult(RuntimeEnvironment.getApplication(), r.deeplink, r.result)));
        resumeActivity();

        await("deferred deeplink", 15000, () -> !results.isEmpty());
        assertEquals("selvedex://shop/item?id=7", results.get(0).getDeeplink());
        assertEquals(OnDeferredDeeplinkResult.Result.CONVERSION, results.get(0).getResult());
        // Event params are sent as typed strings, here with the string: prefix before first_open.
        assertEquals("string:first_open", server.requests("/api/v6/deferred-deeplink2/").get(0).json()
                .getJSONArray("evts").getJSONObject(0).getJSONObject("param").getString("abx:open_type"));
    }
}
