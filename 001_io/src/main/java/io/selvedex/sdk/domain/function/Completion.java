/*
 * A single-method callback, so a lambda can serve as the handler that Result passes values to.
 */
package io.selvedex.sdk.domain.function;

/** Receives the value an asynchronous operation completes with. */
public interface Completion<T> {
    void handle(T value);
}
