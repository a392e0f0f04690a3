/*
 * Shows the message in an alert dialog whose single OK button only dismisses it.
 */
package com.calravel.utils

import android.app.Activity
import android.app.AlertDialog

object DialogUtils {
    @JvmStatic
    fun showInfoDialog(activity: Activity, message: String) {
        AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }
}
