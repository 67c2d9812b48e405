package io.selvedex.sdk.component;

/**
 * 로그 레벨에 따라 AbxLog로 메시지를 출력하는 Logger 구현 클래스입니다.
 */
public final class ConsoleLogger implements Logger {

    // 현재 로그 레벨
    private Logger.LogLevel level = Logger.LogLevel.VERBOSE;

    /**
     * 로그 레벨이 3 이하이면 메시지를 출력합니다.
     *
     * @param msg 로그 메시지
     */
    @Override
    public final void debug(String msg) {
        // level starts at VERBOSE and nothing here changes it. All three methods go through
        // AbxLog.d, so errors and warnings also appear at DEBUG level and still depend on QA mode.
        if (level.priority <= 3) {
            AbxLog.d(msg, true);
        }
    }

    /**
     * 로그 레벨이 6 이하이면 메시지를 출력합니다.
     *
     * @param msg 로그 메시지
     */
    @Override
    public final void error(String msg) {
        if (level.priority <= 6) {
            AbxLog.d(msg, true);
        }
    }

    /**
     * 로그 레벨이 5 이하이면 메시지를 출력합니다.
     *
     * @param msg 로그 메시지
     */
    @Override
    public final void warn(String msg) {
        if (level.priority <= 5) {
            AbxLog.d(msg, true);
        }
    }
}
