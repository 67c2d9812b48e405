/*
 * Unchecked, so it can be thrown without being declared; it carries no message.
 */
package io.selvedex.sdk.exception;

/** Thrown when a command cannot run in the SDK's current state. */
public class ActionException extends RuntimeException {
    public ActionException() {
        super();
    }
}
