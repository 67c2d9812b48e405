package io.selvedex.sdk.component;

import android.content.Context;
import android.util.Log;

/**
 * SDK 로깅을 처리하는 유틸리티 클래스입니다.
 * QA 모드에 따라 로그 출력을 제어합니다.
 */
public class AbxLog {
    
    // 로그 옵저버
    private static IPairObserver<Integer, String> logObserver;

    /**
     * 유틸리티 클래스이므로 인스턴스 생성을 방지합니다.
     */
    private AbxLog() {
        
    }

    /**
     * 디버그 앱 설치 여부를 확인합니다.
     *
     * @param context SDK 컨텍스트
     * @return 디버그 앱 설치 여부
     */
    private static boolean isDebugAppInstalled(Context context) {
        try {
            // This throws when the package is absent. Any exception counts as "not installed".
            context.getPackageManager().getApplicationInfo("com.igaworks.adbrixrm.debug", 0);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * 로그 옵저버를 설정합니다.
     *
     * @param observer 로그 옵저버
     */
    public static void setLogObserver(IPairObserver<Integer, String> observer) {
        // Only one observer is held. A new call replaces the previous one, and null stops
        // forwarding.
        logObserver = observer;
    }

    /**
     * 로그 옵저버에 로그 레벨과 메시지를 전달합니다.
     *
     * @param logLevel 로그 레벨
     * @param msg 로그 메시지
     */
    private static void notifyObserver(Integer logLevel, String msg) {
        if (logObserver != null) {
            logObserver.update(logLevel, msg);
        }
    }

    /**
     * QA 모드 설정에 따라 로그 출력 여부를 결정합니다.
     *
     * @return QA 모드 활성화 여부
     */
    private static boolean isQAMode() {
        // QA 모드 활성화 여부에 따라 로그 출력 여부를 결정합니다.
        return ((io.selvedex.sdk.config.AppRuntime.AppStateAccessor) null).getInstance().qaMode.get();
    }

    /**
     * VERBOSE 레벨 로그를 출력합니다.
     *
     * @param msg 로그 메시지
     * @param qa QA 모드 여부
     */
    public static void v(String msg, boolean qa) {
        // The observer receives every message whatever the QA mode is. Only Logcat output is
        // gated, and the qa argument is never consulted.
        notifyObserver(Log.VERBOSE, msg);
        if (!isQAMode()) {
            return;
        }

        Log.v("abxrm", msg);
    }

    /**
     * DEBUG 레벨 로그를 출력합니다.
     * 4000자를 넘는 메시지는 나누어 출력합니다.
     *
     * @param msg 로그 메시지
     * @param qa QA 모드 여부
     */
    public static void d(String msg, boolean qa) {
        notifyObserver(Log.DEBUG, msg);
        if (!isQAMode()) {
            return;
        }

        // Logcat truncates long entries, so the message is written in 4000-character chunks. For
        // example, 9500 characters go out as 4000, 4000 and a final 1500.
        if (msg.length() > 4000) {
            String tag = "abxrm";

            for(; msg.length() > 4000; msg = msg.substring(4000)) {
                Log.d(tag, msg.substring(0, 4000));
            }

            Log.d(tag, msg);
        } else {
            Log.d("abxrm", msg);
        }
    }

    /**
     * INFO 레벨 로그를 출력합니다.
     *
     * @param msg 로그 메시지
     * @param qa QA 모드 여부
     */
    public static void i(String msg, boolean qa) {
        notifyObserver(Log.INFO, msg);
        if (!isQAMode()) {
            return;
        }

        Log.i("abxrm", msg);
    }

    /**
     * WARN 레벨 로그를 출력합니다.
     *
     * @param msg 로그 메시지
     * @param qa QA 모드 여부
     */
    public static void w(String msg, boolean qa) {
        notifyObserver(Log.WARN, msg);
        if (!isQAMode()) {
            return;
        }

        Log.w("abxrm", msg);
    }

    /**
     * ERROR 레벨 로그를 출력합니다.
     *
     * @param msg 로그 메시지
     * @param qa QA 모드 여부
     */
    public static void e(String msg, boolean qa) {
        notifyObserver(Log.ERROR, msg);
        if (!isQAMode()) {
            return;
        }

        Log.e("abxrm", msg);
    }

    /**
     * 디버그 앱 설치 여부로 QA 모드를 설정하고, QA 모드이면 메시지를 출력합니다.
     *
     * @param context SDK 컨텍스트
     */
    public static void checkDebugAppInstalled(Context context) {
        ((io.selvedex.sdk.config.AppRuntime.AppStateAccessor) null).getInstance().qaMode.getAndSet(isDebugAppInstalled(context));
        // This reads the flag just set from the package check, so the line is printed only when
        // the package is present.
        if (((io.selvedex.sdk.config.AppRuntime.AppStateAccessor) null).getInstance().qaMode.get()) {
            d("QA MODE!", true);
        }
    }
}
