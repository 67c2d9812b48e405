/*
 * Wraps a factory so that its value is built on the first get that succeeds and returned on every
 * later call, with concurrent first callers synchronizing on the instance.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.function.ThrowingSupplier;

public class LazyValue<T> implements ThrowingSupplier<T, ComponentProvider.ComponentException> {

    /**
     * volatile lets the unsynchronized first read see a fully constructed value published by
     * another thread.
     */
    public volatile T value;
    public ThrowingSupplier<? extends T, ComponentProvider.ComponentException> factory;

    public LazyValue(ThrowingSupplier<? extends T, ComponentProvider.ComponentException> factory) {
        this.factory = factory;
    }

    public static <T> LazyValue<T> of(ThrowingSupplier<? extends T, ComponentProvider.ComponentException> factory) {
        return new LazyValue<>(factory);
    }

    // Double-checked lazy initialization; the factory is released after the first successful use.
    @Override
    public T get() throws ComponentProvider.ComponentException {
        T result = value;
        if (result == null) {
            synchronized (this) {
                result = value;
                if (result == null) {
                    // If the factory throws, neither field changes, so the next get tries again.
                    value = result = factory.get();
                    factory = null;
                }
            }
        }
        return result;
    }

}
