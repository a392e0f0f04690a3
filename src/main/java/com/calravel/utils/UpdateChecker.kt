package com.calravel.utils

import android.app.Activity
import android.util.Log

/** Stand-in for the app store's version check: it answers "no newer version", so nothing is shown. */
object UpdateChecker {
    @JvmStatic
    fun checkVersion(activity: Activity) {
        // Only logs; the activity supplies nothing but its package name.
        Log.i("UpdateChecker", "Version check for ${activity.packageName}: up to date")
    }
}
