/*
 * True only for a non-null CharSequence with at least one character. Whitespace such as " " counts
 * as non-empty.
 */
package com.calravel.commons.extension.kotlin

fun CharSequence?.isNeitherNullNorEmpty(): Boolean = !isNullOrEmpty()
