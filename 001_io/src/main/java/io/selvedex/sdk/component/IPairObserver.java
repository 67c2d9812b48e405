/*
 * Two-value observer callback that a subject calls each time it publishes a pair.
 */
package io.selvedex.sdk.component;

/** Gets each pair of values that the subject it is registered with publishes. */
public interface IPairObserver<A, B> {
    void update(A first, B second);
}
