/*
 * Routes SDK log messages to an optional observer and, only when a specific companion package is
 * installed, to Android logcat under one tag. checkDebugAppInstalled stores the result of that
 * check in the shared pushEnabled flag. Each level method passes the level and message to the
 * observer first and only then reads the flag, so the observer sees every message even when logcat
 * output is off.
 */
package io.selvedex.sdk.component;

import android.content.Context;
import android.util.Log;

import io.selvedex.sdk.state.SdkState;

public class AbxLog {

    private AbxLog() {

    }

    public static void checkDebugAppInstalled(Context context) {
        // The flag is overwritten on each call, so a later check run after the package is removed
        // turns logcat output off again.
        SdkState.SdkStateHolder.getInstance().pushEnabled.getAndSet(isDebugAppInstalled(context));
        if (SdkState.SdkStateHolder.getInstance().pushEnabled.get()) {
            //QAModeOnly
            d("QA MODE!", true);
        }

    }

    public static void v(String msg, boolean QaModeOnly) {
        notifyLogObserver(Log.VERBOSE, msg);
        if (!SdkState.SdkStateHolder.getInstance().pushEnabled.get()) return;
        Log.v("abxrm", msg);
    }

    public static void d(String msg, boolean QaModeOnly) {
        notifyLogObserver(Log.DEBUG, msg);
        if (!SdkState.SdkStateHolder.getInstance().pushEnabled.get()) return;
        // Logcat truncates long entries, so messages over 4000 characters go out in 4000-character
        // slices; a 9000-character message prints as 4000, 4000 and then 1000.
        if (msg.length() > 4000) {
            String tag = "abxrm";
            String tmpMsg = msg;
            while (tmpMsg.length() > 4000) {
                Log.d(tag, tmpMsg.substring(0, 4000));
                tmpMsg = tmpMsg.substring(4000);
            }
            Log.d(tag, tmpMsg);
        } else
            Log.d("abxrm", msg);
    }

    public static void i(String msg, boolean QaModeOnly) {
        notifyLogObserver(Log.INFO, msg);
        if (!SdkState.SdkStateHolder.getInstance().pushEnabled.get()) return;
        Log.i("abxrm", msg);
    }

    public static void w(String msg, boolean QaModeOnly) {
        notifyLogObserver(Log.WARN, msg);
        if (!SdkState.SdkStateHolder.getInstance().pushEnabled.get()) return;
        Log.w("abxrm", msg);
    }

    public static void e(String msg, boolean QaModeOnly) {
        notifyLogObserver(Log.ERROR, msg);
        if (!SdkState.SdkStateHolder.getInstance().pushEnabled.get()) return;
        Log.e("abxrm", msg);
    }

    private static boolean isDebugAppInstalled(Context context) {
        try {
            // getApplicationInfo throws when the package is absent, which maps to false; any other
            // exception is treated the same way.
            context.getPackageManager().getApplicationInfo("com.igaworks.adbrixrm.debug", 0);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * A single static slot: setting a new observer replaces the old one, and setting null turns
     * notification off.
     */
    private static IPairObserver<Integer, String> logObserver = null;

    public static void setLogObserver(IPairObserver<Integer, String> obs) {
        logObserver = obs;
    }

    private static void notifyLogObserver(Integer i, String s) {
        if (logObserver != null) {
            logObserver.update(i, s);
        }
    }

}
