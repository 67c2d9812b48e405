/*
 * Exercises SamplingFilter only through DataRegistry. The test puts a fixed ADID, builds the
 * filter, and then puts sampling configs with receive(). bucket() works out the ADID's bucket on
 * its own, so the tests can set a probability exactly at the bucket and just above it. Events are
 * checked either by name or as a TrackedEvent, which adds the open type of start_session.
 */
package io.selvedex.sdk.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.storage2.SharedPrefsLocator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Sampling: an event with a probability is kept only when the device's ADID bucket lies below
 * it; the exempt events, other sampling types and the open type of start_session follow their
 * own rules. The config reaches the filter through the data registry, as S3ConfigHandler stores it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SamplingFilterTest {
    /**
     * A fixed ADID keeps the bucket the same on every run.
     */
    private static final String ADID = "uuid:0f6c1f0e-7b1f-4d1c-9a51-3d1f5e2a9b11";
    private DataRegistry registry;
    private SamplingFilter filter;

    @Before
    public void setUp() {
        registry = new DataRegistry(new SharedPrefsLocator(RuntimeEnvironment.getApplication()), new ErrorReporter());
        // This is set before any put, so that configs put by receive() after the filter exists
        // reach it through the registry.
        registry.notifyListeners = true;
        registry.put(new TypedParam<>(DataKey.STRING_ADID, ADID, 5, SamplingFilterTest.class.getName(), true));
        filter = new SamplingFilter(registry);
    }

    private void receive(int type, String probabilities) {
        // Builds the stored config JSON: type selects the sampling kind, and eventProbabilities
        // maps "group:name" keys to numbers.
        registry.put(new TypedParam<>(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA,
                "{\"type\":" + type + ",\"eventProbabilities\":{" + probabilities + "}}", 5, S3ConfigHandler.class.getName(), true));
    }

    /** The ADID's bucket 0..99: its SHA-256's first four bytes as an unsigned little-endian number. */
    private static int bucket() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(ADID.getBytes(StandardCharsets.UTF_8));
        // Masking with 0xffffffffL turns the signed int into its unsigned value, so neither modulo
        // below can be negative.
        long value = ByteBuffer.wrap(hash, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
        // 10000000 is a multiple of 100, so the result equals value % 100 and lies in 0..99.
        return (int) (value % 10000000L % 100);
    }

    @Test
    public void anEventIsKeptOnlyWhenTheAdidsBucketIsBelowItsProbability() throws Exception {
        int bucket = bucket();
        // A probability equal to the bucket blocks the event and bucket + 1 keeps it, so an event
        // is kept only when the bucket is strictly below its probability.
        receive(0, "\"abx:purchase\":" + bucket);
        assertTrue(filter.isBlockedBySampling("abx:purchase"));
        receive(0, "\"abx:purchase\":" + (bucket + 1));
        assertFalse(filter.isBlockedBySampling("abx:purchase"));
        assertFalse("no probability, not sampled", filter.isBlockedBySampling("abx:refund"));
    }

    @Test
    public void exemptEventsOtherTypesAndTheOpenTypeOfASessionStart() {
        // Probability 0 blocks every sampled event, so first_open and login passing shows that
        // they are exempt.
        receive(0, "\"abx:first_open\":0,\"abx:login\":0,\"abx:basic_open\":0,\"abx:start_session\":0");
        assertFalse(filter.isBlockedBySampling("abx:first_open"));
        assertFalse(filter.isBlockedBySampling("abx:login"));

        Map<String, Object> basicOpen = new HashMap<>();
        basicOpen.put("abx:open_type", "string:basic_open");
        // With basic_open as the open type, start_session is blocked, since basic_open has
        // probability 0 here. With deeplink_open, which has no entry, it is kept.
        assertTrue(filter.isEventBlocked(new TrackedEvent("abx", "start_session", basicOpen, 0, 0)));
        Map<String, Object> deeplinkOpen = new HashMap<>();
        deeplinkOpen.put("abx:open_type", "string:deeplink_open");
        assertFalse(filter.isEventBlocked(new TrackedEvent("abx", "start_session", deeplinkOpen, 0, 0)));

        // The same zero probability under type 1 does not block, because only type 0 applies the
        // ADID bucket.
        receive(1, "\"abx:purchase\":0");
        assertFalse("only ADID sampling has a criterion", filter.isBlockedBySampling("abx:purchase"));
    }
}
