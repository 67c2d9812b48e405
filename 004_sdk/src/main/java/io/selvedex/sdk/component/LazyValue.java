/*
 * Wraps a ValueProvider so its value is computed on the first get and reused afterwards, with the
 * delegate dropped once it has produced a value.
 */
package io.selvedex.sdk.component;

public final class LazyValue<T> implements ValueProvider<T> {
    private volatile T value;
    private ValueProvider<? extends T> delegate;

    private LazyValue(ValueProvider<? extends T> delegate) {
        this.delegate = delegate;
    }

    public static <T> LazyValue<T> of(ValueProvider<? extends T> supplier) {
        return new LazyValue<>(supplier);
    }

    // Double-checked locking: the delegate is called once, then released
    @Override
    public final T get() throws ComponentRegistry.ComponentException {
        T result = this.value;
        if (result == null) {
            Object result2;
            synchronized (this) {
                if ((result2 = this.value) == null) {
                    // If the delegate throws ComponentException, value and delegate are left as
                    // they were, so the next get tries again.
                    result = this.delegate.get();
                    this.value = result;
                    this.delegate = null;
                } else {
                    result = (T) result2;
                }
            }
        }
        return result;
    }
}
