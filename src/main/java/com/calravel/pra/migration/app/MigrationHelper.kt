package com.calravel.pra.migration.app

import android.app.Activity
import androidx.core.content.pm.PackageInfoCompat
import com.calravel.App

/** Data migrations between app versions. None is needed yet: it only records the version that ran. */
object MigrationHelper {
    /**
     * Overwritten on every check, so it holds the version of the last run.
     */
    private const val KEY_VERSION_CODE = "migration_version_code"

    @JvmStatic
    fun check(activity: Activity) {
        // getLongVersionCode covers both the old int version code and the newer long one.
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        App.getSettings().prefs().edit()
            .putLong(KEY_VERSION_CODE, PackageInfoCompat.getLongVersionCode(info)).apply()
    }
}
