/*
 * Runs the SDK end to end under Robolectric. It starts the host, resumes an activity, records a
 * sign-up, and pauses to send the stored events. It then waits on the server stub and prints the
 * SDK state, the raw requests and each event's name and param.
 */
package io.selvedex.example;

import android.app.Activity;

import com.igaworks.v2.core.AbxCommon;
import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.stub.SdkServerStub;
import io.selvedex.testhost.SdkHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * README's example, run with `mvn -B test -Dtest=ExampleRun`: Robolectric does the host's part
 * (it creates AbxApplication from the manifest, which starts the SDK, and resumes and pauses an
 * activity),
 * the app calls the public API, and what the server stand-in received is printed.
 */
public class ExampleRun extends SdkHost {

    @Test
    public void run() throws Exception {
        started();
        ActivityController<Activity> activity = resumeActivity();
        AbxCommon.signUp(new SelveDexRm.CommonSignUpChannel("Email"));
        // Pausing the app sends the stored events.
        activity.pause();
        // Asks the stub for two events within 15000 ms before anything is printed.
        server.awaitEvents(2, 15000);
        System.out.println("SDK disabled: " + SelveDexRm.isSelvedexDisabled());
        // The class name of abxContext shows which state the controller ended in.
        System.out.println("SDK state: " + controller().abxContext.getClass().getSimpleName());
        for (SdkServerStub.Received request : server.requests()) {
            System.out.println(request);
        }
        for (JSONObject event : server.events()) {
            // opt returns null for an event without param, which prints as "null".
            System.out.println("event: " + event.optString("event_name") + " " + event.opt("param"));
        }
    }
}
