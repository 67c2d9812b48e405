package io.selvedex.sdk.domain.function;

/**
 * Functional interface that maps a value to another value.
 *
 * @param <T> The type of object to map value
 * @param <R> The type of result
 */
@FunctionalInterface
public interface Mapper<T, R> {
    /**
     * Implementations cannot throw checked exceptions; ThrowingMapper covers mappings that can
     * fail.
     */
    R apply(T t);
}
