/*
 * Returns this view or the descendant with the given id, typed as the caller asks. It throws
 * IllegalArgumentException when no view has the id, instead of returning null.
 */
package com.calravel.commons.extension.androidx.core

import android.view.View
import androidx.annotation.IdRes
import androidx.core.view.ViewCompat

fun <T : View> View.requireViewByIdCompat(@IdRes id: Int): T = ViewCompat.requireViewById(this, id)
