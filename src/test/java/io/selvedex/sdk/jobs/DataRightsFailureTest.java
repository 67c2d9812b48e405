/*
 * Makes the server fail action history and user data requests, and checks that each SDK call
 * answers with its matching error exactly once. A user-id delete with no one logged in answers
 * locally without a request. A failed data deletion still disables the SDK, and submitting the
 * command again retries it.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.controller.DisabledSelveDexApi;
import io.selvedex.sdk.controller.SdkController.Command;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DeleteSyncStatus;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.stub.SdkServerStub;
import io.selvedex.testhost.SdkHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Failure paths of action history and data deletion: server errors and a missing user id end in their errors, once. */
public class DataRightsFailureTest extends SdkHost {

    @Test
    public void serverErrorsAndAMissingUserIdEndInTheirErrors() throws Exception {
        started();
        resumeActivity();
        // Both the list path used by fetches and the item path used by deletes answer 500.
        server.setAnswer(SdkServerStub.ACTION_HISTORY_LIST_PATH, 500, "{}");
        server.setAnswer(SdkServerStub.ACTION_HISTORY_PATH, 500, "{}");
        // Results are compared through their string form against the error's string form.
        assertEquals(error(ActionHistoryError.SYNC_SERVER_ERROR), ActionHistoryTest.histories(c -> SelveDexRm.pushBridge
                .fetchActionHistory(null, ActionHistoryIdType.ADID, ActionHistoryTest.PUSH, c)).toString());
        assertEquals(error(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR), ActionHistoryTest.done(c -> SelveDexRm.pushBridge
                .deleteAllActionHistory(null, ActionHistoryIdType.ADID, c)).toString());

        // by user id with nobody logged in: one error, and nothing sent
        List<Result<Empty>> answers = new CopyOnWriteArrayList<>();
        SelveDexRm.pushBridge.deleteAllActionHistory(null, ActionHistoryIdType.USER_ID, answers::add);
        // Waiting for a later command's completion gives the delete above time to answer more than
        // once before the count is checked.
        ActionHistoryTest.done(c -> controller().submit(Command.CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB, c));
        assertEquals(1, answers.size());
        assertEquals(error(ActionHistoryError.NULL_ID_ERROR), answers.get(0).toString());
        // The single request is the failed delete-all above; the user-id delete sent nothing.
        assertEquals(1, server.requests(SdkServerStub.ACTION_HISTORY_PATH).size());

        // delete user data while the server fails: stopped but not synced, then sent again
        server.setAnswer(DeleteUserDataTest.DRWORKS, 500, "{}");
        assertEquals("failure", DeleteUserDataTest.run(Command.DELETE_USER_DATA_AND_STOP_SDK, "user-1"));
        assertTrue(controller().abxContext instanceof DisabledSelveDexApi);
        // The SDK is stopped even though the server refused, and the stored state records that the
        // deletion is not yet synced.
        assertEquals(DeleteSyncStatus.DELETE_NOT_SYNCED, MiscUtils.getDrState(container().keyValueStore));
        server.setAnswer(DeleteUserDataTest.DRWORKS, 200, "{}");
        assertEquals("success", DeleteUserDataTest.run(Command.DELETE_USER_DATA_AND_STOP_SDK, "user-1"));
        // Two requests in all: the failed one and the retry.
        assertEquals(2, server.requests(DeleteUserDataTest.DRWORKS).size());
        assertEquals(DeleteSyncStatus.DELETE_SYNCED, MiscUtils.getDrState(container().keyValueStore));
    }

    static String error(ActionHistoryError error) {
        return error.getError().toString();
    }
}
