/*
 * A single-method function whose apply may throw the checked exception type E.
 */
package io.selvedex.sdk.domain.function;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {
    R apply(T t) throws E;
}
