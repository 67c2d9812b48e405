/*
 * Successful Result carrying a value: getters return it, onSuccess hands it to its handler, and
 * onFailure does nothing.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/**
 * Data response success value.
 */
public final class Success<T> implements Result<T> {

    /**
     * One shared instance whose data is Empty.INSTANCE, so empty() allocates nothing and its data
     * is never null.
     */
    private static final Success<?> EMPTY_INSTANCE = new Success<>(Empty.INSTANCE);

    T data;

    private Success(T data) {
        this.data = data;
    }

    public static <T> Success<T> of(T data) {
        return new Success<>(data);
    }

    // Shared instance carrying no data
    @SuppressWarnings("unchecked")
    public static <T> Success<T> empty() {
        return (Success<T>) EMPTY_INSTANCE;
    }

    @Override
    public final boolean isSucceeded() {
        return true;
    }

    @Override
    public final T getOrDefault(T defaultValue) {
        // Only a null data falls back to the default; Success.of(null) therefore acts like a
        // missing value here while getOrNull still returns null.
        if (this.data != null) {
            return this.data;
        } else {
            return defaultValue;
        }
    }

    @Override
    public final T getOrNull() {
        return this.data;
    }

    @Override
    public final Result<T> onSuccess(Completion<T> successFunction) {
        // The handler receives the data even when it is null.
        successFunction.handle(this.data);

        return this;
    }

    @Override
    public final Result<T> onFailure(Completion<Throwable> failureFunction) {
        return this;
    }

    @Override
    public final void onComplete(Runnable checkOutFunction) {
        checkOutFunction.run();
    }

    @Override
    public final String toString() {
        return "Success[data=" + this.data + "]";
    }

}
