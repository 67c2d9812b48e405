/*
 * A base class for the job tests that starts one server per test class and gives static helpers
 * for reaching the SDK's controller and container through SelveDexRm.pushBridge. await is the
 * common wait: it runs the main looper between checks, so work posted to the main thread goes on
 * while the test polls. started must be reached before the other helpers are used, since it waits
 * for the controller's context to become SdkFacade.
 */
package io.selvedex.testhost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.controller.SdkFacade;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.stub.SdkServerStub;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for the job tests: Robolectric creates AbxApplication from the manifest (which
 * starts the SDK), the server stand-in answers on this machine, and an activity can be resumed.
 * Each test class runs in its own JVM (surefire reuseForks=false), since the SDK keeps its bridge
 * in statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHost {
    /**
     * Started before the first test of a class and stopped after the last, so all tests of a class
     * share it and the requests it has recorded.
     */
    protected static SdkServerStub server;
    /**
     * Static, so it holds for the whole class in its JVM.
     */
    private static boolean sessionStarted;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SdkServerStub();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void await(String what, long timeoutMillis, BooleanSupplier condition) {
        // The deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Runs main-thread work the SDK posted, then sleeps 20 ms so background threads can
            // move on before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static SdkController controller() {
        // Casts the bridge's fields to their concrete types; this fails if the bridge holds other
        // types.
        return (SdkController) SelveDexRm.pushBridge.controller;
    }

    public static ServiceContainer container() {
        return (ServiceContainer) SelveDexRm.pushBridge.component;
    }

    /** Waits until the SDK's start has reached SdkFacade. */
    public static SdkFacade started() {
        // Waits up to 20 seconds, longer than the other waits, since this covers the whole SDK
        // start.
        await("SdkFacade", 20000, () -> controller().abxContext instanceof SdkFacade);
        return (SdkFacade) controller().abxContext;
    }

    /** Once a test class, after the start, resumes an activity and waits for its start_session. */
    public static void startSessionOnce() throws Exception {
        started();
        if (!sessionStarted) {
            resumeActivity();
            // awaitEvents(1, ...) waits for any first captured event, which the assertion message
            // takes to be start_session.
            assertTrue("start_session sent", server.awaitEvents(1, 10000));
            sessionStarted = true;
        }
    }

    /** Starts and resumes an activity, as the app's first screen. */
    public static ActivityController<Activity> resumeActivity() {
        // setup() takes the activity through create, start and resume; idle() then runs what those
        // steps posted.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
