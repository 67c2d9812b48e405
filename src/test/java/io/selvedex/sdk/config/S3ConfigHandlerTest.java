/*
 * Checks S3ConfigHandler.isEventBlocked against a blocked list that is put into DataRegistry
 * before the handler is constructed. Each assertion pairs an event name with a group and expects a
 * block only where the list names that exact group and name.
 */
package io.selvedex.sdk.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.selvedex.sdk.event.ErrorReporter;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.storage2.SharedPrefsLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The blocked list as stored from a received config: "abx:" entries block SDK events and
 * "custom:" entries custom ones, each only in its own group; malformed entries are skipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class S3ConfigHandlerTest {

    @Test
    public void blockedListEntriesApplyToTheirOwnGroupOnly() {
        DataRegistry registry = new DataRegistry(new SharedPrefsLocator(RuntimeEnvironment.getApplication()), new ErrorReporter());
        // The entries "abx:" with an empty name, "abx:a:b" with an extra colon and "other:refund"
        // with an unknown group are the malformed ones. "abx:refund" comes after them, so skipping
        // them must not end the parsing.
        registry.put(new TypedParam<>(DataKey.STRING_S3_CONFIG_BLOCKED_EVTLIST,
                "[\"abx:purchase\",\"custom:level_up\",\"abx:\",\"abx:a:b\",\"other:refund\",\"abx:refund\"]",
                5, S3ConfigHandler.class.getName(), true));
        S3ConfigHandler handler = new S3ConfigHandler(registry, RuntimeEnvironment.getApplication(), null);

        assertTrue(handler.isEventBlocked("purchase", "abx"));
        // The same name in the other group is not blocked, so blocking depends on the group as
        // well as the name.
        assertFalse(handler.isEventBlocked("purchase", "custom"));
        assertTrue(handler.isEventBlocked("level_up", "custom"));
        assertFalse(handler.isEventBlocked("level_up", "abx"));
        assertTrue("entries after malformed ones still count", handler.isEventBlocked("refund", "abx"));
        assertFalse(handler.isEventBlocked("refund", "custom"));
        // "abx:a:b" does not block "a", so the extra colon makes the entry malformed and it is not
        // read as a prefix.
        assertFalse(handler.isEventBlocked("a", "abx"));
    }
}
