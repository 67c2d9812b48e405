/*
 * Serves a config.json from the stub before any test runs, starts a session, then records commerce
 * events and reads what the stub received after a flush. One test checks the blocked list and
 * sampling. The other stores a property limit, loads the config again and counts how many of three
 * app attributes survive. commerceNamesSent leaves out start_session and paymentinfo_added, so the
 * sorted list in one test is not affected by the other test's event.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.igaworks.v2.core.AbxCommerce;
import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Result2;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.testhost.SdkHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The config.json that the SDK fetches at its start takes effect. Its blocked list ("white")
 * and its sampling keep events from the server; the coded property limit, stored as a received
 * config stores it, cuts the app's attributes once the config is loaded again.
 */
public class RemoteConfigTest extends SdkHost {
    /**
     * Must be set before the SDK starts, since the config is fetched at start.
     */
    @BeforeClass
    public static void serveConfig() {
        // Traced over the six events: view_home and add_to_cart are blocked by name, and search
        // and list_view have probability 0. cart_view at 100 passes, and product_view matches
        // nothing because only custom:product_view is listed. That leaves cart_view and
        // product_view.
        server.setConfig("{\"white\":[\"abx:view_home\",\"abx:add_to_cart\",\"custom:product_view\"],"
                + "\"eventSamplings\":{\"type\":0,\"eventProbabilities\":"
                + "{\"abx:search\":0,\"abx:list_view\":0,\"abx:cart_view\":100}}}");
    }

    @Before
    public void startAndResume() throws Exception {
        // Both tests rely on a running session before they record events.
        startSessionOnce();
    }

    private static SelveDexRm.CommerceProductModel product(String id) {
        return new SelveDexRm.CommerceProductModel().setProductID(id).setPrice(10).setQuantity(1).setCurrency("KRW");
    }

    private static void flush() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Waits for the flush's completion before the stub's records are read.
        controller().submit(SdkController.Command.FLUSH_ALL_EVENTS, (Completion<?>) result -> done.countDown());
        assertTrue("flush answered", done.await(10, TimeUnit.SECONDS));
    }

    private static List<String> commerceNamesSent() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : server.events()) {
            String name = event.optString("event_name");
            if (!name.equals("start_session") && !name.equals("paymentinfo_added")) {
                names.add(name);
            }
        }
        // Sorting makes the comparison independent of upload order.
        Collections.sort(names);
        return names;
    }

    @Test
    public void blockedAndSampledOutEventsAreNotSent() throws Exception {
        AbxCommerce.viewHome();
        AbxCommerce.addToCart(Arrays.asList(product("a1"), product("a2")));
        AbxCommerce.search("boots", product("s1"));
        AbxCommerce.listView(Arrays.asList(product("l1"), product("l2")));
        AbxCommerce.cartView(product("c1"));
        AbxCommerce.productView(product("p1"));
        flush();

        assertEquals(Arrays.asList("cart_view", "product_view"), commerceNamesSent());
    }

    @Test
    public void theStoredPropertyLimitCutsTheAppsAttributesAfterTheConfigIsLoaded() throws Exception {
        // The limit of 2 takes effect only after requestAppConfig loads the config again, which
        // the latch waits for.
        container().keyValueStore.put(new TypedParam<>(DataKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, 2L, 5, S3ConfigHandler.class.getName(), true));
        CountDownLatch loaded = new CountDownLatch(1);
        container().eventConnector.requestAppConfig(new Result2<String>() {
            @Override
            public void onResult(ResultCode code, String message) {
                loaded.countDown();
            }
        });
        assertTrue(loaded.await(10, TimeUnit.SECONDS));

        // Three app attributes against a limit of 2: exactly two of card, bank and step may remain
        // in param.
        AbxCommerce.paymentInfoAdded(new SelveDexRm.AttrModel().setAttrs("card", "visa").setAttrs("bank", "kb").setAttrs("step", 3));
        flush();

        JSONObject param = null;
        // Keeps the last paymentinfo_added found; param stays null if none was received.
        for (JSONObject event : server.events()) {
            if ("paymentinfo_added".equals(event.optString("event_name"))) {
                param = event.optJSONObject("param");
            }
        }
        int appKeys = 0;
        for (String key : new String[]{"card", "bank", "step"}) {
            if (param.has(key)) {
                appKeys++;
            }
        }
        assertEquals(2, appKeys);
    }
}
