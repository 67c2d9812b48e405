/*
 * Writes a short app key into the package's meta-data before AbxApplication.onCreate reads it,
 * then checks that the controller settles on DisabledSelveDexApi. A resumed activity and a
 * tutorialComplete call must then send no request at all.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.igaworks.v2.core.AbxGame;
import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.application.AbxApplication;

import io.selvedex.sdk.controller.DisabledSelveDexApi;
import io.selvedex.testhost.SdkHost;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** An app whose manifest key is not 22 characters long starts a disabled SDK. */
@Config(application = StartWithWrongKeyTest.WrongKeyApplication.class)
public class StartWithWrongKeyTest extends SdkHost {

    /** The app, with a short SelveDexRmAppKey in its meta-data. */
    public static class WrongKeyApplication extends AbxApplication {
        @Override
        public void onCreate() {
            // Must come before super.onCreate, because that call is where AbxApplication starts
            // the SDK with the manifest's values.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                    .applicationInfo.metaData.putString("SelveDexRmAppKey", "short-key");
            super.onCreate();
        }
    }

    @Test
    public void keyThatIsNotTwentyTwoCharactersLeavesTheSdkDisabled() throws Exception {
        await("DisabledSelveDexApi", 10000, () -> controller().abxContext instanceof DisabledSelveDexApi);
        assertTrue(SelveDexRm.isSelvedexDisabled());
        resumeActivity();
        AbxGame.tutorialComplete();
        // Sends happen off the test thread, so a fixed wait passes before counting; the assertion
        // message lists any request that did arrive.
        Thread.sleep(1000);
        assertEquals(server.requests().toString(), 0, server.requests().size());
    }
}
