/*
 * Shows one dialog that can send the user to this app's page in the system notification settings.
 */
package com.calravel.pra.app.notifications

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import com.calravel.R

object NotificationSettings {
    /** Explains that notifications are off and offers the system's notification settings of this app. */
    @JvmStatic
    fun promptUserToChangeNotificationSettings(activity: Activity) {
        // ACTION_APP_NOTIFICATION_SETTINGS needs EXTRA_APP_PACKAGE to name the app and exists from
        // API 26. Cancel only dismisses the dialog.
        AlertDialog.Builder(activity)
            .setMessage(R.string.notification_settings_prompt)
            .setPositiveButton(R.string.notification_settings_open) { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
