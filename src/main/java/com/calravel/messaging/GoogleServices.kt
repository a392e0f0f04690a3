// Stand-in for crash reporting (Firebase Crashlytics): reported errors are only written to the log.
package com.calravel.messaging

import android.util.Log

object GoogleServices {
    /**
     * Static so Java callers write GoogleServices.reportCrash(e) without INSTANCE.
     */
    @JvmStatic
    fun reportCrash(error: Throwable) {
        Log.e("GoogleServices", "Reported error", error)
    }
}
