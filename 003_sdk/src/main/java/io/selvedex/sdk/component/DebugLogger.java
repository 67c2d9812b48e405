/*
 * Gates each message by comparing the level's priority with a fixed threshold per method (3 for
 * debug, 5 for warning, 6 for error), and all three kinds of accepted message go to AbxLog.d.
 */
package io.selvedex.sdk.component;

public final class DebugLogger implements Logger {
    private Level level = Level.VERBOSE;

    @Override
    public void logDebug(final String msg) {
        if (this.level.priority <= 3) {
            AbxLog.d(msg, true);
        }
    }

    @Override
    public void logError(final String msg) {
        if (this.level.priority <= 6) {
            AbxLog.d(msg, true);
        }
    }

    @Override
    public void logWarning(final String msg) {
        if (this.level.priority <= 5) {
            AbxLog.d(msg, true);
        }
    }
}
