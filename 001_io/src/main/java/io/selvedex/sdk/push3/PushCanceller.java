/*
 * Cancels a scheduled local push by rebuilding its alarm PendingIntent, cancelling it with
 * AlarmManager and then deleting the event's stored record; any exception is logged and swallowed.
 */
package io.selvedex.sdk.push3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.igaworks.v2.core.push.notification.AbxPushReceiver;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.push.NotificationConfig;

public class PushCanceller {

    public static void cancelReservedPush(Context context, int eventId, NotificationConfig notiDb) {
        try{
            AbxLog.d("Cancel reserved push :: event Id = " + eventId, false);

            Intent intent = new Intent("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE");
            intent.setClass(context, AbxPushReceiver.class);

            // The action, target class and request code (the event id) must match those used when
            // the alarm was set, or cancel finds no alarm to remove.
            PendingIntent pi = PendingIntent.getBroadcast(context, eventId, intent, PushUtils.getPendingIntentFlags(context));

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);

            long result = notiDb.deleteEvent(eventId);

            // A -1 result from deleteEvent counts as failure and is only logged, while the alarm
            // stays cancelled.
            if(result == -1){
                AbxLog.e("Failed to delete record form push evt table", true);
            }
        } catch(Exception e){
            AbxLog.e(e, true);
        }
    }
}
