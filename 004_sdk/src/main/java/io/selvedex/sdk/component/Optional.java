/*
 * Minimal optional wrapper whose only consumer operation is ifPresent, which passes the value to
 * an IObserver when it is non-null.
 */
package io.selvedex.sdk.component;

public final class Optional<T> {
    private static final Optional<?> EMPTY = new Optional<>();
    private final T value;

    private Optional() {
        value = null;
    }

    private Optional(T value) {
        this.value = value;
    }

    /**
     * of(null) builds a new instance that behaves like empty, since ifPresent only checks the
     * value.
     */
    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public static <T> Optional<T> empty() {
        Optional<T> emptyOptional = (Optional<T>) EMPTY;
        return emptyOptional;
    }

    public final void ifPresent(IObserver<? super T> consumer) {
        if (value != null) {
            consumer.update(value);
        }
    }
}
