/*
 * Submits LOGIN and then LOGOUT as controller commands and reads the events the stub received. It
 * checks each event's params, its user properties and the user id the SDK reports afterwards.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.controller.SdkController;
import io.selvedex.testhost.SdkHost;

import org.json.JSONObject;
import org.junit.Test;

/** Login sets the user id and sends login; logout sends the previous id and clears the user. */
public class LoginLogoutTest extends SdkHost {

    @Test
    public void loginSetsTheUserIdAndLogoutClearsIt() throws Exception {
        started();
        resumeActivity();
        controller().submit(SdkController.Command.LOGIN, "alice");
        // The event must be uploaded before the stub sees it, hence the long poll.
        await("login", 15000, () -> named("login") != null);
        JSONObject login = named("login");
        assertEquals("boolean:true", login.getJSONObject("param").getString("abx:is_user_id_changed"));
        assertEquals("string:alice", login.getJSONObject("user_properties").getString("abx:user_id"));
        assertEquals("alice", SelveDexRm.getUserId());

        controller().submit(SdkController.Command.LOGOUT);
        await("logout", 15000, () -> named("logout") != null);
        JSONObject logout = named("logout");
        assertEquals("string:alice", logout.getJSONObject("param").getString("abx:prev_user_id"));
        // After logout the event carries no user properties at all, and getUserId gives an empty
        // string.
        assertEquals(0, logout.getJSONObject("user_properties").length());
        assertEquals("", SelveDexRm.getUserId());
    }

    /**
     * Returns the first received event with this name, or null while none has arrived, which the
     * awaits poll.
     */
    private static JSONObject named(String eventName) {
        return server.events().stream().filter(e -> eventName.equals(e.optString("event_name"))).findFirst().orElse(null);
    }
}
