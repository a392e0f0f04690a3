/*
 * One-method function type used by Funx.yield and LangUtils.uncheck. apply cannot declare checked
 * exceptions.
 */
package com.calravel.commons.func;

public interface Function<T, R> {
    R apply(T t);
}
