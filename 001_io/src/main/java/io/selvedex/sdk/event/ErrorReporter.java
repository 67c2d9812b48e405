/*
 * Inherits logError, so one instance can log faults at error level and report non-fault states at
 * warning level.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;

/**
 * The container's logging helper. report writes a warning to AbxLog, for states that are not
 * faults, such as an empty registry on first run.
 */
public class ErrorReporter extends DefaultComponentFactory {
    public void report(String message) {
        AbxLog.w(message, true);
    }
}
