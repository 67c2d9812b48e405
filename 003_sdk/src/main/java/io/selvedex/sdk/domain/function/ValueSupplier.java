package io.selvedex.sdk.domain.function;

/**
 * Functional interface that supplies a value.
 *
 * @param <T> Returns object value
 */
@FunctionalInterface
public interface ValueSupplier<T> {
    /**
     * Get object value
     *
     * @return the supplied object
     */
    T get();
}
