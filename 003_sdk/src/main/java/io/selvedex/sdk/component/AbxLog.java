/*
 * Sends SDK log messages to an optional observer and, only while the QA-mode flag in DebugHolder
 * is set, to logcat under one fixed tag. checkDebugAppInstalled sets that flag by looking up a
 * fixed package name, so logcat output stays off until that call finds the package. The observer
 * set through setLogObserver receives every message at every level, whether or not QA mode is on.
 */
package io.selvedex.sdk.component;

import android.content.Context;
import android.util.Log;

import io.selvedex.sdk.core.debug.DebugHolder;

public class AbxLog {

    private static final String TAG = "abxrm";
    /**
     * One shared listener, where null means nobody is notified. setLogObserver replaces it rather
     * than adding a second one.
     */
    private static IPairObserver<Integer, String> observer;

    private AbxLog() {
    }

    /**
     * Upper bound on how much of one message d() writes to logcat. Text past it is dropped from
     * logcat, but the observer still gets the full message.
     */
    public static final int MAX_LOG_LENGTH = 10000;

    public static void checkDebugAppInstalled(Context ctx) {
        // The lookup result overwrites the flag on each call, so a later call can also switch QA
        // mode off.
        DebugHolder.getInstance().qaModeEnabled.getAndSet(isDebugAppInstalled(ctx));

        if(DebugHolder.getInstance().qaModeEnabled.get()){
            AbxLog.d("QA MODE!", true);
        }
    }

    public static void v(String msg, boolean qaModeOnly) {
        // The observer is notified before the QA check, so it sees messages even when logcat
        // output is suppressed.
        notifyObserver(Log.VERBOSE, msg);

        if (!DebugHolder.getInstance().qaModeEnabled.get()) return;

        Log.v(TAG, msg);
    }

    public static void d(String msg, boolean qaModeOnly) {
        notifyObserver(Log.DEBUG, msg);

        if (!DebugHolder.getInstance().qaModeEnabled.get()) return;

        // Logcat truncates long lines, so long messages are cut to MAX_LOG_LENGTH and logged in 4000-char chunks.
        if (msg.length() > 4000) {
            // Trace for a 12000-char message: the first pass cuts it to 10000 and logs chars
            // 0–3999, leaving 6000. The second pass logs 4000 more, leaving 2000, and the third
            // logs those and returns, so 10000 chars reach logcat.
            while (true) {
                String logContent;
                if (msg.length() > MAX_LOG_LENGTH) {
                    logContent = msg.substring(0, MAX_LOG_LENGTH);
                } else {
                    logContent = msg;
                }

                if (logContent.length() > 4000) {
                    Log.d(TAG, logContent.substring(0, 4000));
                    msg = logContent.substring(4000);
                } else {
                    Log.d(TAG, logContent);
                    return;
                }
            }
        } else
            Log.d(TAG, msg);
    }

    public static void i(String msg, boolean qaModeOnly) {
        notifyObserver(Log.INFO, msg);

        if (!DebugHolder.getInstance().qaModeEnabled.get()) return;

        Log.i(TAG, msg);
    }

    public static void w(String msg, boolean qaModeOnly) {
        notifyObserver(Log.WARN, msg);

        if (!DebugHolder.getInstance().qaModeEnabled.get()) return;

        Log.w(TAG, msg);
    }

    public static void e(String msg, boolean qaModeOnly) {
        notifyObserver(Log.ERROR, msg);

        if (!DebugHolder.getInstance().qaModeEnabled.get()) return;

        Log.e(TAG, msg);
    }

    /**
     * getApplicationInfo throws when the package is absent. Any exception, not only that one, is
     * read as not installed.
     */
    private static boolean isDebugAppInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.igaworks.adbrixrm.debug", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public static void setLogObserver(IPairObserver<Integer, String> o) {
        observer = o;
    }

    /**
     * The level is one of the android.util.Log priority constants, such as Log.DEBUG.
     */
    private static void notifyObserver(Integer level, String msg) {
        if (observer != null)
            observer.update(level, msg);
    }
}
