/*
 * Reads the device's screen-size bucket from the resource configuration and maps it onto one of
 * these values.
 */
package com.calravel.model

import android.content.Context
import android.content.res.Configuration

enum class ScreenSize(private val layoutSize: Int) {
    UNDEFINED(Configuration.SCREENLAYOUT_SIZE_UNDEFINED),
    SMALL(Configuration.SCREENLAYOUT_SIZE_SMALL),
    NORMAL(Configuration.SCREENLAYOUT_SIZE_NORMAL),
    LARGE(Configuration.SCREENLAYOUT_SIZE_LARGE),
    XLARGE(Configuration.SCREENLAYOUT_SIZE_XLARGE);

    companion object {
        @JvmStatic
        fun getSystemValue(context: Context): ScreenSize {
            // The mask keeps only the size bits, dropping the other screenLayout flags; a size no
            // entry matches yields UNDEFINED.
            val size = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            return values().firstOrNull { it.layoutSize == size } ?: UNDEFINED
        }
    }
}
