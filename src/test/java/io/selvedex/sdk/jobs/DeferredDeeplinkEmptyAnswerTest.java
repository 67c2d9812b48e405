/*
 * Answers the deferred deeplink request with an empty body, then checks that the SDK asks four
 * times in all and passes nothing to its observers.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.selvedex.sdk.data.DeeplinkResult;
import io.selvedex.sdk.event.DeeplinkNotifier;
import io.selvedex.testhost.SdkHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** An empty answer to the deferred deeplink request is asked again three times, and reaches no one. */
public class DeferredDeeplinkEmptyAnswerTest extends SdkHost {

    @Test
    public void emptyAnswerIsRetriedThreeTimesAndReachesNoObserver() throws Exception {
        // Set before start, so that the very first request already gets the empty answer.
        server.setAnswer("/api/v6/deferred-deeplink2/", 200, "");
        started();
        List<DeeplinkResult> results = new CopyOnWriteArrayList<>();
        DeeplinkNotifier.InstanceHolder.INSTANCE.observers.add(results::add);
        resumeActivity();

        // Four requests: the first one and three retries.
        assertTrue(server.awaitRequests("/api/v6/deferred-deeplink2/", 4, 15000));
        // A fifth attempt would come one second after the fourth.
        Thread.sleep(1500);
        // Runs anything posted to the main looper, so that a late delivery would show up in
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, server.requests("/api/v6/deferred-deeplink2/").size());
        assertTrue(results.isEmpty());
    }
}
