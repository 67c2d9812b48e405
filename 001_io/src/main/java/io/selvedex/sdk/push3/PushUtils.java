/*
 * Shared helpers for the push code: HTML text conversion, JSON value checks, PendingIntent flag
 * and alarm choices that depend on the device API level and the app's target SDK, alert payload
 * lookup, notification channel setup and the app's display name. getTargetSdkVersion feeds both
 * getPendingIntentFlags and scheduleAlarm, so a failed package lookup makes both act as for an
 * older target. The methods keep no state between calls.
 */
package io.selvedex.sdk.push3;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushUtils {

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY is available from API 24 and gives the same parsing as the
        // one-argument form used on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);

        }

    }

    /**
     * A key has a value only when it is present, not JSON null and not an empty string. Numbers,
     * booleans, zero, false and empty arrays or objects all count as values. A JSONException is
     * logged and yields false.
     */
    public static boolean hasValue(JSONObject json, String key) {
        if (!json.has(key)) {
            return false;
        }
        try {
            if (json.get(key) == JSONObject.NULL) {
                return false;
            }
            Object value = json.get(key);
            if (value == null) {
                return false;
            }
            if (value instanceof String) {
                String strValue = json.getString(key);
                if (CommonUtils.isNullOrEmpty(strValue)) {
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        return false;
    }

    /**
     * FLAG_IMMUTABLE is added only when the device is API 23 or newer and the app targets API 31
     * or newer, where the platform requires a mutability flag. Otherwise only FLAG_UPDATE_CURRENT
     * is set, so an existing matching PendingIntent is kept but gets the new extras.
     */
    public static int getPendingIntentFlags(Context context) {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int targetSdkVersion = getTargetSdkVersion(context);
            if (targetSdkVersion >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return flags;
    }

    public static int getTargetSdkVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        ApplicationInfo appInfo;
        // Stays 0 when the package lookup fails, which sends every target-SDK comparison in this
        // class down its older-target branch.
        int sdkVersion = 0;
        try {
            appInfo = manager.getApplicationInfo(packageName, 0);
            if (appInfo != null) {
                sdkVersion = appInfo.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(e, true);
        }
        return sdkVersion;
    }

    /**
     * Picks the most precise alarm call the device supports: setAndAllowWhileIdle from API 23, so
     * the alarm can fire during Doze; setExact on API 19 to 22; and plain set below that.
     */
    public static void scheduleAlarm(Context context, int type, long triggerAtMillis, PendingIntent operation) {
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        int targetSdkVersion = getTargetSdkVersion(context);

        if (targetSdkVersion >= Build.VERSION_CODES.S &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // targetSdkVersion >= 31 and OS version >= 6.0
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // OS version >= 6.0
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // OS version >= 4.4
            alarmManager.setExact(type, triggerAtMillis, operation);
        } else {
            alarmManager.set(type, triggerAtMillis, operation);
        }
    }


    /**
     * Looks up the alert in this order: alertObject under the full platform name, then alertObject
     * under the platform's first two characters, then rootPayload's "alert" if it is a JSON
     * object, and otherwise an empty object. For example, platform "android" tries "android" and
     * then "an". A null or empty alertObject returns the empty object at once, without consulting
     * rootPayload.
     */
    public static JSONObject getAlertObject(String platform, JSONObject alertObject, JSONObject rootPayload) {
        JSONObject alert = new JSONObject();
        if (CommonUtils.isNullOrEmpty(alertObject)) {
            return alert;
        }

        try {
            if (alertObject.has(platform)) {
                return alertObject.getJSONObject(platform);
            } else {
                // This substring needs platform to have at least two characters.
                String shortPlatform = platform.substring(0, 2);
                if (alertObject.has(shortPlatform)) {
                    return alertObject.getJSONObject(shortPlatform);
                } else if (rootPayload.has("alert")) {
                    Object alertData = rootPayload.get("alert");
                    if (alertData == null || !(alertData instanceof JSONObject)) {
                        return alert;
                    }
                    return (JSONObject) alertData;
                } else {
                    return alert;
                }
            }
        } catch (JSONException e) {
            AbxLog.e("ERROR::Can't create JSON Object from received data", false);
            return alert;
        }
    }

    /**
     * Creates the single push channel under a fixed id, once. If a channel with that id already
     * exists, the call returns without changing it, so later name, importance or vibration
     * arguments have no effect.
     */
    @TargetApi(26)
    public static void createNotificationChannel(Context context,String channelName, String channelDescription, int channelImportance, boolean isAllowVibrate) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Android version   under 8(oreo)
            AbxLog.d("createNotificationChannel: not supported ", false);
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String PUSHSERVICE_CHANNEL_ID = "com.igaworks.v2.core.pushservice";

        // check if the channel exists.
        NotificationChannel channel = notificationManager
                .getNotificationChannel(PUSHSERVICE_CHANNEL_ID);

        if (channel != null) {
            AbxLog.d("notification channel is exist", false);
            return;
        }

        channel = new NotificationChannel(PUSHSERVICE_CHANNEL_ID, channelName, channelImportance);

        if (!CommonUtils.isNullOrEmpty(channelDescription)) {
            channel.setDescription(channelDescription);
        }

        // Uses the default notification sound, tagged with notification usage so it plays as a
        // notification.
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());


        channel.enableVibration(isAllowVibrate);
        channel.setImportance(channelImportance);

        notificationManager.createNotificationChannel(channel);
        AbxLog.d("Creating channel is finished!", true);
    }

    /**
     * Returns the app's label. It returns an empty string when the context is null or the lookup
     * fails, and the package name when no ApplicationInfo comes back.
     */
    public static String getAppName(Context context) {
        String applicationName = "";

        if (CommonUtils.isNull(context)) {
            AbxLog.e("context is null", false);
            return applicationName;
        }

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(e, false);
            return applicationName;
        }

        if (applicationInfo == null) {
            AbxLog.e("applicationInfo is null", false);
            return context.getPackageName();
        }

        applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
        return applicationName;
    }

}
