package com.calravel.pma.feature.pbs.mm.presenters

import android.util.Log

/** Stand-in for the PBS media-manager ad reporting: counts and logs the ad starts. */
object Util {
    var adsStarted = 0
        private set

    @JvmStatic
    fun recordAdsStart() {
        adsStarted++
        Log.i("PbsAds", "ad started ($adsStarted)")
    }
}
