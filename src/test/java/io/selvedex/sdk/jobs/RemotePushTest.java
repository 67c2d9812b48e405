/*
 * Tests remote pushes: a payload goes through onMessageReceived2 and becomes a notification with
 * its title, body and downloaded picture. The test also checks that the message is kept in the
 * action history, and that after the user dismisses it the same payload stays hidden while a new
 * one is shown.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.registry.RepositoryImpl;

import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** A Firebase message reaches AbxPushReceiver and becomes a notification, once. */
public class RemotePushTest extends PushHost {
    /**
     * The server path for the notification picture; LocalPushTest uses it too.
     */
    static final String PICTURE = "/push/picture.png";
    /**
     * The image bytes the server returns for PICTURE.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR4nGP4z8AARwzIHABvqgf5gNwAKAAAAABJRU5ErkJggg==");

    /**
     * The alert is put into the JSON without quotes, so callers must pass an object literal;
     * notificationId becomes the notification id.
     */
    static String payload(int notificationId, String alert) {
        return "{\"abx:gf:campaign_id\":\"c1\",\"abx:gf:campaign_revision_no\":3,\"abx:gf:step_id\":\"s1\","
                + "\"abx:gf:cycle_time\":\"t1\",\"notification_id\":" + notificationId + ",\"alert\":" + alert + "}";
    }

    /**
     * Reads the action-history rows of type PUSH_ANDROID directly from the store's database.
     */
    static List<ActionHistory> history(RepositoryImpl repository) {
        return repository.actionHistoryStore.database.queryActionHistoriesByType(Collections.singletonList("PUSH_ANDROID"));
    }

    @Test
    public void messageIsShownWithItsTextAndPictureAndADuplicateIsNot() {
        started();
        Application app = pushHost();
        server.setFile(PICTURE, PNG);
        // img points at the served picture, so the notification gets the big-picture style.
        String first = payload(7, "{\"title\":\"Sale\",\"body\":\"Half price\",\"img\":\"https://static.tracker.example" + PICTURE + "\"}");

        SelveDexRm.pushBridge.onMessageReceived2(app, remoteMessage(first));
        Notification shown = awaitNotification(7);
        assertEquals("Sale", title(shown));
        assertEquals("Half price", text(shown));
        assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
        // INSERT_PUSH_DATA keeps the message in the action history.
        RepositoryImpl repository = (RepositoryImpl) container().sessionManager;
        // The history row is written asynchronously, so the test polls before it reads.
        await("action history row", 10000, () -> !history(repository).isEmpty());
        // The history id is the type and the notification id joined by "::".
        assertEquals("PUSH_ANDROID::7", history(repository).get(0).historyId);

        // The user dismisses it; the same message again stays hidden, a new one shows.
        notificationManager().cancelAll();
        // The dismissed payload is sent again, then a new one; because 7 is checked only after 8
        // is shown, the first message has been handled by then.
        SelveDexRm.pushBridge.onMessageReceived2(app, remoteMessage(first));
        SelveDexRm.pushBridge.onMessageReceived2(app, remoteMessage(payload(8, "{\"title\":\"New\",\"body\":\"b\"}")));
        assertEquals("New", title(awaitNotification(8)));
        assertNull(shadowOf(notificationManager()).getNotification(7));
    }
}
