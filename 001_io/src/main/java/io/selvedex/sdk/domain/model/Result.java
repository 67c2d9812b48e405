/*
 * onSuccess and onFailure return the Result, so handlers chain as
 * result.onSuccess(...).onFailure(...). onComplete returns nothing, so it ends a chain.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/** The outcome of an operation: a Success with its data, or an Error with its cause. */
public interface Result<T> {
    boolean isSucceeded();

    T getOrNull();

    T getOrDefault(T defaultValue);

    Result<T> onSuccess(Completion<T> completion);

    Result<T> onFailure(Completion<Throwable> completion);

    void onComplete(Runnable completion);
}
