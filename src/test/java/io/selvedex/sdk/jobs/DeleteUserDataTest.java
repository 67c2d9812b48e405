/*
 * Logs a user in and stores a local push row, then deletes the user's data, which sends a delete
 * request, disables the SDK and clears the user id while keeping the secret key. Restarting sends
 * an initialize request, brings the SDK back and leaves the local action history empty. The run
 * helper is shared with DataRightsFailureTest for commands that answer through success and failure
 * Runnables.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.controller.DisabledSelveDexApi;
import io.selvedex.sdk.controller.SdkController.Command;
import io.selvedex.sdk.controller.SdkFacade;
import io.selvedex.sdk.domain.model.DeleteSyncStatus;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.testhost.SdkHost;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/** Deleting the user's data wipes it and stops the SDK; a restart initializes it again. */
public class DeleteUserDataTest extends SdkHost {
    static final String DRWORKS = "/api/v6/drworks/SelveDexAppKey00000001";

    @Test
    public void deleteWipesTheDataAndStopsTheSdkAndRestartInitializesItAgain() throws Exception {
        started();
        resumeActivity();
        DataRegistry registry = container().keyValueStore;
        controller().submit(Command.LOGIN, "user-1");
        // Login applies asynchronously, so the user id is polled.
        await("login", 10000, () -> "user-1".equals(SelveDexRm.getUserId()));
        controller().submit(Command.INSERT_PUSH_DATA, "{\"notification_id\":7}");
        assertEquals(Arrays.asList("PUSH_ANDROID::7"), ActionHistoryTest.ids(ActionHistoryTest.histories(c -> controller()
                .submit(Command.GET_ALL_ACTION_HISTORY, ActionHistoryTest.PUSH, c))));

        assertEquals("success", run(Command.DELETE_USER_DATA_AND_STOP_SDK, "user-1"));
        JSONObject delete = server.requests(DRWORKS).get(0).json();
        assertEquals("delete", delete.getString("type"));
        assertEquals("user-1", delete.getString("user_id"));
        assertTrue(controller().abxContext instanceof DisabledSelveDexApi);
        assertTrue(SelveDexRm.isSelvedexDisabled());
        assertEquals(DeleteSyncStatus.DELETE_SYNCED, MiscUtils.getDrState(registry));
        assertEquals("", SelveDexRm.getUserId());
        // The app's secret key survives the wipe.
        assertEquals("SelveDexSecret00000001", registry.getString(DataKey.STRING_SECRETKEY, null));

        // The extra true goes after the two callbacks that run inserts.
        assertEquals("success", run(Command.RESTART_SDK, "user-1", true));
        assertEquals("initialize", server.requests(DRWORKS).get(1).json().getString("type"));
        // The switch back to SdkFacade can lag behind the success answer, so it is awaited on its
        // own with a longer limit.
        await("SdkFacade again", 20000, () -> controller().abxContext instanceof SdkFacade);
        assertFalse(SelveDexRm.isSelvedexDisabled());
        assertEquals(DeleteSyncStatus.INIT_RESTART_SYNCED, MiscUtils.getDrState(registry));
        // the push row went with the wiped data; the restart made the table again
        assertEquals(Arrays.asList(), ActionHistoryTest.ids(ActionHistoryTest.histories(c -> controller()
                .submit(Command.GET_ALL_ACTION_HISTORY, ActionHistoryTest.PUSH, c))));
    }

    /** Submits a command that takes a success and a failure callback, and waits for one of them. */
    static String run(Command command, Object... args) {
        AtomicReference<String> answer = new AtomicReference<>();
        // Layout is first argument, success Runnable, failure Runnable, then the remaining
        // arguments; run(RESTART_SDK, "user-1", true) submits ["user-1", success, failure, true].
        // At least one argument is required, because args[0] is read unconditionally.
        Object[] all = new Object[args.length + 2];
        all[0] = args[0];
        all[1] = (Runnable) () -> answer.set("success");
        all[2] = (Runnable) () -> answer.set("failure");
        System.arraycopy(args, 1, all, 3, args.length - 1);
        controller().submit(command, all);
        // Polls up to 10000 ms for either callback to set an answer.
        await(command + " answer", 10000, () -> answer.get() != null);
        return answer.get();
    }
}
