/*
 * Gives push tests a host app. pushHost registers LauncherActivity as the launcher with
 * Robolectric's package manager and creates the push channel, so notifications have an activity to
 * open and a channel to post on. remoteMessage wraps a payload as Firebase delivers it. The
 * remaining helpers read posted notifications through the shadow NotificationManager. Tests call
 * started() and then pushHost() before pushing anything.
 */
package io.selvedex.sdk.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.messaging.RemoteMessage;

import io.selvedex.sdk.push3.PushUtils;
import io.selvedex.testhost.SdkHost;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the push jobs: the app has a launcher activity (which a notification
 * opens), has created the SDK's notification channel, and hands Firebase's messages to the SDK.
 */
public abstract class PushHost extends SdkHost {

    /**
     * The app's launcher activity. Android hands a receiver its own copy of a broadcast's intent
     * (the broadcast passes through the system); Robolectric hands on the sender's object, so this
     * activity sends a copy, as Android would deliver it.
     */
    public static class LauncherActivity extends Activity {
        @Override
        public void sendBroadcast(Intent intent) {
            // new Intent(intent) copies it, so changes a receiver makes cannot reach the intent
            // the activity holds.
            super.sendBroadcast(new Intent(intent));
        }
    }

    /** A launcher activity and the push channel, as an app that shows pushes has them. */
    public static Application pushHost() {
        // The application is shared across tests, and addActivityIfNotPresent keeps repeated calls
        // from registering the activity twice.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, LauncherActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        // MAIN with the LAUNCHER category makes the package manager report this activity as the
        // app's launch activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // High importance, as an app that shows pushes would create its channel.
        PushUtils.createNotificationChannel(app, "Push", "", NotificationManager.IMPORTANCE_HIGH, true);
        return app;
    }

    /** A Firebase data message carrying the SDK's payload under "abx:gf:fcm". */
    public static RemoteMessage remoteMessage(String payload) {
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("abx:gf:fcm", payload).build();
    }

    public static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    public static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits for the notification with this id (posted from the SDK's executor). */
    public static Notification awaitNotification(int id) {
        // Polls for up to fifteen seconds, then reads the notification again after the wait.
        await("notification " + id, 15000, () -> shadowOf(notificationManager()).getNotification(id) != null);
        return shadowOf(notificationManager()).getNotification(id);
    }

    public static String title(Notification notification) {
        // String.valueOf turns a missing title into the text "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    public static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
