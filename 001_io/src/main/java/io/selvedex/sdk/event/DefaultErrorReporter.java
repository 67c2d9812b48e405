package io.selvedex.sdk.event;

/**
 * The reporter the controller falls back to when the container's reporter cannot be read. It
 * reports the same way as ErrorReporter.
 */
public class DefaultErrorReporter extends ErrorReporter {
}
