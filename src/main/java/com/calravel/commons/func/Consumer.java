package com.calravel.commons.func;

/** RxJava's Consumer under the project's name; usable wherever RxJava takes one. */
public interface Consumer<T> extends io.reactivex.rxjava3.functions.Consumer<T> {
}
