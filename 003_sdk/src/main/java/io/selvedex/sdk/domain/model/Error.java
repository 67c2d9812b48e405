/*
 * Failed Result holding the Throwable that caused it: value getters yield the default or null,
 * onSuccess is skipped, and onFailure hands the stored error to its handler.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

import javax.annotation.Nullable;

/**
 * Empty value that indicate failure and corresponding error message
 */
public final class Error<T> implements Result<T> {

    private final Throwable error;

    private Error(Throwable error) {
        this.error = error;
    }

    public static <T> Error<T> of(Throwable error) {
        return new Error<>(error);
    }

    public static <T> Error<T> of(String errorMsg) {
        // A plain message is wrapped in a new Exception, so handlers receive a Throwable either
        // way.
        return new Error<>(new Exception(errorMsg));
    }

    @Override
    public final String toString() {
        // getMessage may be null, which prints "Error[exception=null]".
        return "Error[exception=" + this.error.getMessage() + "]";
    }


    @Override
    public final boolean isSucceeded() {
        return false;
    }

    @Override
    public final T getOrDefault(T defaultValue) {
        return defaultValue;
    }

    @Nullable
    @Override
    public final T getOrNull() {
        return null;
    }

    @Override
    public final Result<T> onSuccess(Completion<T> successFunction) {
        return this;
    }

    @Override
    public final Result<T> onFailure(Completion<Throwable> failureFunction) {
        failureFunction.handle(this.error);

        return this;
    }

    /**
     * Runs whether the result failed or succeeded, as Success.onComplete does the same.
     */
    @Override
    public final void onComplete(Runnable checkOutFunction) {
        checkOutFunction.run();
    }
}
