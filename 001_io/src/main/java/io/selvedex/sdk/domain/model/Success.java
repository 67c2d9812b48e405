package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

public final class Success<T> implements Result<T> {
    /**
     * Shared by every empty() call. data is public and mutable, so changing it here affects all
     * users.
     */
    public static final Success<Empty> EMPTY = new Success<>(Empty.INSTANCE);
    public T data;

    public Success(T data) {
        this.data = data;
    }


    /**
     * Creates a instance which wraps the provided data.
     *
     * @param data
     *         the data which the {@link Success} should wrap.
     * @param <T>
     *         the type of the wrapped data.
     * @return the created {@link Success} instance.
     */
    public static <T> Success<T> of(T data) {
        return new Success<>(data);
    }

    /**
     * Creates a {@link Success} instance which provides no data.
     *
     * @return the created {@link Success}.
     */
    public static Success<Empty> empty() {
        return EMPTY;
    }

    @Override
    public boolean isSucceeded() {
        return true;
    }

    @Override
    public T getOrDefault(T defaultValue) {
        // A null data falls back to defaultValue, so null data and a default cannot be told apart
        // here.
        return (data != null) ? data : defaultValue;
    }

    @Override
    public T getOrNull() {
        return data;
    }

    /**
     * Runs the completion at once on the calling thread, even when data is null.
     */
    @Override
    public Result<T> onSuccess(Completion<T> completion) {
        completion.handle(data);

        return this;
    }

    @Override
    public Result<T> onFailure(Completion<Throwable> completion) {
        // Do nothing.

        return this;
    }

    /**
     * Runs the completion at once, since a Success is already complete.
     */
    @Override
    public void onComplete(final Runnable completion) {
        completion.run();
    }

    @Override
    public String toString() {
        return "Success[data=" + data + "]";
    }
}
