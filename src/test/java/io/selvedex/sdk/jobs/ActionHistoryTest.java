/*
 * Drives action history through the SDK against the test server: histories seeded on the server
 * are fetched by type into the local database, and a push shown on the device is added locally.
 * Reads, single deletes and full clears are then checked on both the local and the server side.
 * The static helpers turn each callback-style SDK call into a blocking one, and the other tests in
 * this package reuse them.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.controller.SdkController.Command;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.stub.SdkServerStub;
import io.selvedex.testhost.SdkHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;

/** Action history fetched from the server into SQLite, read back, and deleted here and there. */
public class ActionHistoryTest extends SdkHost {
    /**
     * Type filter for fetches and reads; it keeps the IN_APP_MESSAGE history m1 out of every local
     * result below.
     */
    static final List<String> PUSH = Arrays.asList("PUSH_ANDROID");

    @Test
    public void historiesAreFetchedIntoTheLocalStoreReadAndDeletedOnBothSides() throws Exception {
        started();
        resumeActivity();
        server.addActionHistory(history("h1", "PUSH_ANDROID", 1000L));
        server.addActionHistory(history("h2", "PUSH_ANDROID", 2000L));
        server.addActionHistory(history("m1", "IN_APP_MESSAGE", 3000L));

        // Passing null as the id with the ADID type fetches by the device's ADID; only h1 and h2
        // match PUSH, and both are saved locally, as the read below shows.
        Result<List<ActionHistory>> fetched = histories(c -> SelveDexRm.pushBridge.fetchActionHistory(null, ActionHistoryIdType.ADID, PUSH, c));
        assertEquals(Arrays.asList("h1", "h2"), ids(fetched));
        // a push shown on this device is kept here only, not yet synced
        controller().submit(Command.INSERT_PUSH_DATA, "{\"notification_id\":7}");
        Result<List<ActionHistory>> stored = histories(c -> controller().submit(Command.GET_ALL_ACTION_HISTORY, PUSH, c));
        // The local push row's id joins its type and its notification_id, and the row comes after
        // the fetched rows.
        assertEquals(Arrays.asList("h1", "h2", "PUSH_ANDROID::7"), ids(stored));
        assertTrue(stored.getOrNull().get(0).isServerSynced && !stored.getOrNull().get(2).isServerSynced);
        // The two numbers 1 and 1 narrow the same three rows down to the second one, h2.
        assertEquals(Arrays.asList("h2"), ids(histories(c -> controller().submit(Command.GET_ACTION_HISTORY, 1, 1, PUSH, c))));

        // Deletes one history by id and timestamp; the server is called with both in the path,
        // under the app key and the device's ADID.
        Result<Empty> deleted = done(c -> controller().submit(Command.DELETE_ACTION_HISTORY, null, "h1", 1000L, c));
        assertTrue(deleted.isSucceeded());
        String adid = container().keyValueStore.getString(DataKey.STRING_ADID, null);
        assertEquals(1, server.requests(SdkServerStub.ACTION_HISTORY_PATH + "SelveDexAppKey00000001/device/" + adid + "/h1/1000").size());
        // Only h1 left the server; m1, which was never fetched, is untouched.
        assertEquals(Arrays.asList("h2", "m1"), serverIds());
        assertTrue(done(c -> controller().submit(Command.CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB, c)).isSucceeded());
        // Clearing synced rows leaves just the unsynced push row.
        assertEquals(Arrays.asList("PUSH_ANDROID::7"), ids(histories(c -> controller().submit(Command.GET_ALL_ACTION_HISTORY, PUSH, c))));

        // Deleting all by ADID empties the server, including the in-app message of the other type.
        assertTrue(done(c -> SelveDexRm.pushBridge.deleteAllActionHistory(null, ActionHistoryIdType.ADID, c)).isSucceeded());
        assertTrue(server.actionHistories().isEmpty());
        controller().submit(Command.CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB);
        // The clear above was sent without a completion, yet this read already sees no rows.
        assertEquals(Arrays.asList(), ids(histories(c -> controller().submit(Command.GET_ALL_ACTION_HISTORY, PUSH, c))));
    }

    static JSONObject history(String id, String type, long timestamp) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("timestamp", timestamp)
                .put("contents", new JSONObject().put("title", id)).put("is_read", false);
    }

    /**
     * Typed wrappers, so that a lambda passed to call gets its completion type inferred.
     */
    static Result<List<ActionHistory>> histories(Consumer<Completion<Result<List<ActionHistory>>>> command) {
        return call(command);
    }

    static Result<Empty> done(Consumer<Completion<Result<Empty>>> command) {
        return call(command);
    }

    /** Runs an SDK call that answers one completion, and waits for its result. */
    static <T> T call(Consumer<Completion<T>> command) {
        AtomicReference<T> result = new AtomicReference<>();
        command.accept(result::set);
        await("completion", 10000, () -> result.get() != null);
        return result.get();
    }

    static List<String> ids(Result<List<ActionHistory>> result) {
        List<String> ids = new ArrayList<>();
        for (ActionHistory history : result.getOrNull()) {
            ids.add(history.historyId);
        }
        return ids;
    }

    static List<String> serverIds() {
        List<String> ids = new ArrayList<>();
        for (JSONObject history : server.actionHistories()) {
            // optString gives an empty string for a history that has no id.
            ids.add(history.optString("id"));
        }
        return ids;
    }
}
