/*
 * Wraps a possibly null value so lookups can be chained, with any null step ending the chain. of
 * returns the shared EMPTY instance for null, and map wraps each result again with of, so a null
 * result also becomes EMPTY. The ThrowingFunction overload turns any exception into EMPTY instead
 * of passing it on.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.function.ThrowingFunction;
import io.selvedex.sdk.domain.function.Mapper;
import io.selvedex.sdk.domain.function.ValueSupplier;

import java.util.Objects;

public class Maybe<T> {

    /**
     * One instance is shared for every element type; the unchecked casts hold because an empty
     * Maybe carries no value.
     */
    public static final Maybe<?> EMPTY = new Maybe<>();

    public final T value;

    public Maybe() {
        this.value = null;
    }

    public Maybe(T value) {
        this.value = value;
    }

    public static <T> Maybe<T> of(T value) {
        if (value == null) {
            return (Maybe<T>) EMPTY;
        } else {
            return new Maybe<>(value);
        }
    }

    public boolean isPresent() {
        return value != null;
    }

    public T orElse(T other) {
        if (isPresent()) {
            return value;
        }
        return other;
    }

    public T orElseGet(ValueSupplier<? extends T> supplier) {
        if (isPresent()) {
            return value;
        }
        return supplier.get();
    }

    /**
     * Returns this so further calls can be chained after the observer runs.
     */
    public Maybe<T> ifPresent(IObserver<? super T> observer) {
        if (value != null) {
            observer.update(value);
        }
        return this;
    }

    public <U> Maybe<U> map(Mapper<? super T, ? extends U> mapper) {
        Objects.requireNonNull(mapper);
        if (!isPresent()) {
            return (Maybe<U>) EMPTY;
        } else {
            return Maybe.of(mapper.apply(value));
        }
    }

    public <U, E extends Exception> Maybe<U> map (ThrowingFunction<? super T, ? extends U, E> supplier) {
        Objects.requireNonNull(supplier);
        if (!isPresent()) {
            return (Maybe<U>) EMPTY;
        } else {
            try {
                return Maybe.of(supplier.apply(value));
            } catch (Exception e) {
                return (Maybe<U>) EMPTY;
            }
        }
    }
}
