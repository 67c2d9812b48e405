/*
 * The one implementation of the marker interface shown here; logError sends the message to AbxLog
 * at error level.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;

/**
 * Logging helper that writes component errors to AbxLog.
 */
public class DefaultComponentFactory implements ComponentFactory {
    public void logError(String message) {
        AbxLog.e(message, true);
    }
}
