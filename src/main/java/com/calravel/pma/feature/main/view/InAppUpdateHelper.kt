package com.calravel.pma.feature.main.view

import android.app.Activity
import android.util.Log

/** Stand-in for the app store's in-app update check: the store answers "no update", so nothing is shown. */
object InAppUpdateHelper {
    @JvmStatic
    fun checkForUpdateAvailability(activity: Activity) {
        // Only logs: no dialog and no store request, whatever the activity.
        Log.i("InAppUpdateHelper", "In-app update check for ${activity.packageName}: no update available")
    }
}
