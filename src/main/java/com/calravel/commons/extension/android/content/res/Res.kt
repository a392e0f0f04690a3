/*
 * Reads boolean and integer resources through the application context, so callers need no Context
 * but must run after App.onCreate. An unknown id throws Resources.NotFoundException.
 */
package com.calravel.commons.extension.android.content.res

import androidx.annotation.BoolRes
import androidx.annotation.IntegerRes
import com.calravel.App

/** The application's resources. */
object Res {
    @JvmStatic
    fun bool(@BoolRes id: Int): Boolean = App.ctx().resources.getBoolean(id)

    @JvmStatic
    fun intg(@IntegerRes id: Int): Int = App.ctx().resources.getInteger(id)
}
