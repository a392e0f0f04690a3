/*
 * match wraps a value in a Matcher. is() keeps the value cast to the requested type, or null when
 * it is not an instance. yield() applies the function only to a non-null kept value.
 * toJavaOptional() turns the outcome into an Optional, which is empty in every case that ended
 * with null.
 */
package com.calravel.commons.funx;

import com.calravel.commons.func.Function;

import java.util.Optional;

/** Type matching: {@code Funx.match(x).is(A.class).yield(a -> ...)} gives a value only when x is an A. */
public final class Funx {
    private Funx() {
    }

    public static <T> Matcher<T> match(T value) {
        return new Matcher<>(value);
    }

    public static final class Matcher<T> {
        private final T value;

        Matcher(T value) {
            this.value = value;
        }

        public <R> Case<R> is(Class<R> type) {
            // isInstance is false for null, so a null input also produces an empty Case.
            return new Case<>(type.isInstance(value) ? type.cast(value) : null);
        }
    }

    public static final class Case<R> {
        private final R value;

        Case(R value) {
            this.value = value;
        }

        public <V> Option<V> yield(Function<R, V> f) {
            // f is skipped for an empty Case. A null returned by f also gives an empty Option.
            return new Option<>(value == null ? null : f.apply(value));
        }
    }

    public static final class Option<V> {
        private final V value;

        Option(V value) {
            this.value = value;
        }

        public Optional<V> toJavaOptional() {
            return Optional.ofNullable(value);
        }
    }
}
