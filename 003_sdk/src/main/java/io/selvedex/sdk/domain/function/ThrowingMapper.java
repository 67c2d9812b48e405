package io.selvedex.sdk.domain.function;

/**
 * Functional interface that maps a value and may throw a checked exception.
 *
 * @param <T> The type of object to map value
 * @param <R> The type of result
 * @param <E> The type of exception that may be thrown
 */
@FunctionalInterface
public interface ThrowingMapper<T, R, E extends Exception> {
    /**
     * A failure of type E reaches the caller as a checked exception.
     */
    R apply(T t) throws E;
}
