/*
 * Forwards SDK log messages to an optional observer and, only while the shared QA-mode flag in
 * DebugState is on, to Android's logcat under the tag "abxrm". checkDebugAppInstalled sets that
 * flag from whether a particular companion debug package is installed, so it must run before any
 * logcat output can appear. Messages reach the observer whether or not the flag is set.
 */
package io.selvedex.sdk.component;

import android.content.Context;
import android.util.Log;

import io.selvedex.sdk.internal.debug.DebugState;

public class AbxLog {
    /**
     * Receives each message at every level, keyed by the android.util.Log priority constant; while
     * null, no one is notified.
     */
    public static IPairObserver<Integer, String> logObserver;

    public static final int MAX_LOG_LENGTH = 10000; // 최대 로그 길이 설정

    public static void checkDebugAppInstalled(Context context) {
        boolean isDebugAppInstalled;

        try {
            // getApplicationInfo throws when the package is absent, so reaching the next line
            // means it is installed.
            context.getPackageManager().getApplicationInfo("com.igaworks.adbrixrm.debug", 0);
            isDebugAppInstalled = true;
        } catch (Exception e) {
            isDebugAppInstalled = false;
        }
        // The previous value returned by getAndSet is ignored; only the new result is stored.
        DebugState.INSTANCE.qaMode.getAndSet(isDebugAppInstalled);
        if (DebugState.INSTANCE.qaMode.get()) {
            d("QA MODE!", true);
        }
    }

    public static void v(String msg, boolean qaModeOnly) {
        notifyLogObserver(Log.VERBOSE, msg);
        if (!DebugState.INSTANCE.qaMode.get()) return;
        Log.v("abxrm", msg);
    }

    public static void d(String msg, boolean qaModeOnly) {
        // The observer is notified before the QA-mode check so it still receives the message when
        // logcat output is off.
        notifyLogObserver(Log.DEBUG, msg);
        if (!DebugState.INSTANCE.qaMode.get()) return;

        // 긴 로그 메시지 분할
        if (msg.length() > 4000) {
            logChunked("abxrm", msg);
        } else {
            Log.d("abxrm", msg);
        }
    }

    public static void i(String msg, boolean qaModeOnly) {
        notifyLogObserver(Log.INFO, msg);
        if (!DebugState.INSTANCE.qaMode.get()) return;
        Log.i("abxrm", msg);
    }

    public static void w(String msg, boolean qaModeOnly) {
        notifyLogObserver(Log.WARN, msg);
        if (!DebugState.INSTANCE.qaMode.get()) return;
        Log.w("abxrm", msg);
    }

    public static void e(String msg, boolean qaModeOnly) {
        notifyLogObserver(Log.ERROR, msg);
        if (!DebugState.INSTANCE.qaMode.get()) return;
        Log.e("abxrm", msg);
    }

    public static void logChunked(String tag, String message) {
        // Example: a 12000-character message is cut to 10000, then written at debug level as 4000,
        // 4000 and 2000 characters over three recursive calls.
        if (message.length() > MAX_LOG_LENGTH) {
            message = message.substring(0, MAX_LOG_LENGTH);
        }

        if (message.length() > 4000) {
            Log.d(tag, message.substring(0, 4000));
            logChunked(tag, message.substring(4000));
        } else {
            Log.d(tag, message);
        }
    }

    public static void setLogObserver(IPairObserver<Integer, String> observer) {
        logObserver = observer;
    }

    public static void notifyLogObserver(Integer logType, String msg) {
        if (logObserver != null) {
            logObserver.update(logType, msg);
        }
    }
}
