package io.selvedex.sdk.jobs;

import android.content.Context;

import io.selvedex.sdk.controller.DisabledSelveDexApi;
import io.selvedex.sdk.controller.PushBridge;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.testhost.SdkHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J1: a key that is not 22 characters long leaves the SDK disabled. */
public class StartWithWrongKeyTest extends SdkHost {

    @Test
    public void keyThatIsNotTwentyTwoCharactersLeavesTheSdkDisabled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PushBridge bridge = new PushBridge(context, "short-key", "SelveDexSecret00000001", null, true);
        SdkController controller = (SdkController) bridge.controller;
        await("DisabledSelveDexApi", 10000, () -> controller.abxContext instanceof DisabledSelveDexApi);
    }
}
