/*
 * Tests user branches: switching between users, calls made without a user id or with a missing
 * argument, a property set as user_id, and the property key limit from the remote config. Each
 * method starts the SDK and resumes an activity first. login waits for a new login event on the
 * server, and properties reads the controller's current user property model.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.result.GetSubscriptionStatusResult;
import com.igaworks.v2.core.result.SetCiProfileResult;
import com.igaworks.v2.core.result.SetSubscriptionStatusResult;

import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.model.MapDataModel;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.stub.SdkServerStub;
import io.selvedex.testhost.SdkHost;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** User change, calls without a user id or argument, and the property key limit. */
public class UserBranchesTest extends SdkHost {

    /**
     * Runs before each test, so each one has a started SDK with a resumed activity.
     */
    @Before
    public void resumed() {
        started();
        resumeActivity();
    }

    @Test
    public void anotherUserClearsTheFormerUsersPropertiesAndTheSameUserKeepsThem() throws Exception {
        login("alice");
        controller().submit(SdkController.Command.SAVE_USER_PROPERTY,
                SelveDexRm.pushBridge.buildUserProperties(new JSONObject().put("level", 3)));
        login("alice");
        // Logging in again as the same user sends is_user_id_changed as boolean false and keeps
        // the saved level property.
        assertEquals("boolean:false", lastLogin().getJSONObject("param").getString("abx:is_user_id_changed"));
        assertTrue(properties().properties.containsKey("level"));

        login("bob");
        assertEquals("boolean:true", lastLogin().getJSONObject("param").getString("abx:is_user_id_changed"));
        // A different user's login sends true and clears the earlier properties, leaving only the
        // new user id.
        assertEquals("{abx:user_id=string:bob}", properties().properties.toString());
    }

    @Test
    public void afterLogoutOrWithoutArgumentTheCallbackGetsItsCodeAndNothingIsSent() throws Exception {
        login("carol");
        controller().submit(SdkController.Command.LOGOUT);
        // Logout finishes asynchronously, so the test waits until getUserId returns an empty
        // string.
        await("logged out", 15000, () -> SelveDexRm.getUserId().isEmpty());
        AtomicReference<Object> got = new AtomicReference<>();
        SelveDexRm.pushBridge.getSubscriptionStatus2(got::set);
        // The callback has already run when submit returns; with no user id it gets -254.
        assertEquals(-254, ((GetSubscriptionStatusResult) got.get()).result_code);
        SelveDexRm.pushBridge.setSubscriptionStatus2(new SubscriptionStatus.Builder()
                .setMarketingNotificationFlag(SubscriptionStatus.Type.SUBSCRIBED).marketingSetting, got::set);
        assertEquals(-254, ((SetSubscriptionStatusResult) got.get()).result_code);
        // A null argument gives -253 even with no user logged in, so the argument check is what
        // decides this code.
        SelveDexRm.pushBridge.setSubscriptionStatus2(null, got::set);
        assertEquals(-253, ((SetSubscriptionStatusResult) got.get()).result_code);
        SelveDexRm.pushBridge.setCiProperty2("kakao_id", "k1", got::set);
        assertEquals(-254, ((SetCiProfileResult) got.get()).result_code);
        SelveDexRm.pushBridge.setCiProperty2("kakao_id", "", got::set);
        assertEquals(-253, ((SetCiProfileResult) got.get()).result_code);
        // None of these calls reached the users path on the server.
        assertTrue(server.requests(SdkServerStub.USERS_PATH).isEmpty());

        // nor is the logged-out user's id sent with attribution
        controller().submit(SdkController.Command.GET_ATTRIBUTION_DATA, "campaign",
                (SelveDexRm.GetAttributionDataCallback) got::set);
        assertTrue(server.awaitRequests(SdkServerStub.ATTRIBUTION_PATH, 1, 15000));
        // The attribution request is still sent, with an empty user_id.
        assertEquals("", server.requests(SdkServerStub.ATTRIBUTION_PATH).get(0).json().getString("user_id"));
    }

    @Test
    public void aUserIdSavedAsAPropertyIsTheUserIdWithoutALogin() throws Exception {
        controller().submit(SdkController.Command.LOGOUT);
        controller().submit(SdkController.Command.SAVE_USER_PROPERTY,
                SelveDexRm.pushBridge.buildUserProperties(new JSONObject().put("user_id", "dave")));
        // With no login, saving a user_id property makes getUserId return "dave".
        await("user id", 15000, () -> "dave".equals(SelveDexRm.getUserId()));
    }

    @Test
    public void propertiesStopAtTheKeyLimitFromTheRemoteConfig() throws Exception {
        // held counts the properties already stored, so the limit is set one key above that.
        int held = properties().properties.size();
        // as a received config with a property limit stores it
        container().keyValueStore.put(new TypedParam<>(DataKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, (long) held + 1, 5, "test", true));
        // The limit is read when settings load, so the stored value takes effect only after this
        // reload.
        container().eventConnector.loadSettings();
        try {
            controller().submit(SdkController.Command.SAVE_USER_PROPERTY,
                    SelveDexRm.pushBridge.buildUserProperties(new JSONObject().put("a", 1).put("b", 2).put("c", 3)));
            await("saved", 15000, () -> properties().properties.size() > held);
            // The pause leaves time for any further saves to land, so the count after it shows
            // that no more than one of a, b and c was added.
            Thread.sleep(500);
            assertEquals(held + 1, properties().properties.size());
        } finally {
            // Stores -1 and reloads settings so later tests in the run are not held to this test's
            // held + 1 limit.
            container().keyValueStore.put(new TypedParam<>(DataKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, -1L, 5, "test", true));
            container().eventConnector.loadSettings();
        }
    }

    private static void login(String userId) throws Exception {
        int logins = logins().size();
        controller().submit(SdkController.Command.LOGIN, userId);
        // Waits until the server has one more login event than before the command.
        await("login", 15000, () -> logins().size() > logins);
    }

    private static List<JSONObject> logins() {
        return server.events().stream().filter(e -> "login".equals(e.optString("event_name"))).collect(Collectors.toList());
    }

    private static JSONObject lastLogin() {
        List<JSONObject> logins = logins();
        return logins.get(logins.size() - 1);
    }

    private static MapDataModel properties() {
        return controller().getCurrentUserPropertyModel();
    }
}
