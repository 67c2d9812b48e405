/*
 * Saves one CI property through the bridge and the same user property twice through the
 * controller, then signs up and flushes so the sign_up event reaches the server. The captured
 * events must hold exactly two user_property_changed events, and sign_up must carry both the user
 * property and the CI property, each in its own object as a typed string.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;

import com.igaworks.v2.core.AbxCommon;
import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.controller.PushBridge;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.testhost.SdkHost;

import org.json.JSONObject;
import org.junit.Test;

/** User and CI properties give user_property_changed and go with every later event. */
public class UserPropertiesTest extends SdkHost {

    @Test
    public void changedPropertiesAreAnnouncedAndSentWithLaterEvents() throws Exception {
        started();
        resumeActivity();
        PushBridge bridge = SelveDexRm.pushBridge;
        // saveUserProperties sends kakao_id along the CI path, since the sign_up below shows it
        // under ci and not under user_properties.
        bridge.saveUserProperties(new SelveDexRm.UserProperties().setAttrs("kakao_id", "k1").propertiesJson);
        controller().submit(SdkController.Command.SAVE_USER_PROPERTY, bridge.buildUserProperties(new SelveDexRm.UserProperties().setAttrs("age", 30).propertiesJson));
        // the same value again is no change, so no third user_property_changed
        controller().submit(SdkController.Command.SAVE_USER_PROPERTY, bridge.buildUserProperties(new SelveDexRm.UserProperties().setAttrs("age", 30).propertiesJson));
        AbxCommon.signUp(new SelveDexRm.CommonSignUpChannel("Email"));
        // Flushes the queued events so sign_up is sent without waiting for the flush timer.
        controller().submit(SdkController.Command.FLUSH_ALL_EVENTS, (Completion<Result<Empty>>) result -> { });
        await("sign_up", 15000, () -> named("sign_up") != null);

        // Two changes: kakao_id, then age; the repeated age of 30 adds none.
        assertEquals(2, server.events().stream().filter(e -> "user_property_changed".equals(e.optString("event_name"))).count());
        JSONObject signUp = named("sign_up");
        // The int 30 is sent typed as long:30.
        assertEquals("{\"abx:age\":\"long:30\"}", signUp.getJSONObject("user_properties").toString());
        assertEquals("{\"abx:kakao_id\":\"string:k1\"}", signUp.getJSONObject("ci").toString());
    }

    private static JSONObject named(String eventName) {
        // The first captured event with this name, or null if none has arrived yet.
        return server.events().stream().filter(e -> eventName.equals(e.optString("event_name"))).findFirst().orElse(null);
    }
}
