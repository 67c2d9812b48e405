/*
 * Implements the Logger interface by sending verbose, debug and info messages to AbxLog's QA-gated
 * debug output, each passed only when the level's value is at or below a per-method threshold.
 */
package io.selvedex.sdk.component;

public final class AbxLogger implements Logger {

	private LogLevel level = LogLevel.VERBOSE;

	@Override
	public final void verbose(String message) {
		if (level.value <= 3) {
			AbxLog.d(message, true);
		}
	}
	@Override
	public final void debug(String message) {
		if (level.value <= 6) {
			AbxLog.d(message, true);
		}
	}
	@Override
	public final void info(String message) {
		if (level.value <= 5) {
			AbxLog.d(message, true);
		}
	}

}
