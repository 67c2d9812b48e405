/*
 * Single-value observer callback that a subject calls each time it publishes.
 */
package io.selvedex.sdk.component;

/** Gets each value that the subject it is registered with publishes. */
public interface IObserver<T> {
    void update(T value);
}
