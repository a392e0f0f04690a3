/*
 * Static helpers for null-tolerant emptiness checks, fallbacks, argument checks, error creation,
 * and turning a throwing function into a plain Function.
 */
package com.calravel.commons.lang;

import com.calravel.commons.func.Function;

import java.util.Collection;

public final class LangUtils {
    private LangUtils() {
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /** The value, or the fallback when it is null. */
    public static <T> T check(T value, T fallback) {
        // Only null triggers the fallback. Empty strings and collections are returned as they are.
        return value != null ? value : fallback;
    }

    /**
     * Throws IllegalArgumentException with the message when the condition is false.
     */
    public static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    /** A Function that rethrows the checked exceptions of f wrapped in a RuntimeException. */
    public static <T, R> Function<T, R> uncheck(ThrowingFunction<T, R> f) {
        return t -> {
            try {
                return f.apply(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions are wrapped and keep the original as their cause.
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Creates the exception but does not throw it. The caller decides whether to throw it or emit
     * it.
     */
    public static Throwable error(String message) {
        return new IllegalStateException(message);
    }

    public interface ThrowingFunction<T, R> {
        R apply(T t) throws Exception;
    }
}
