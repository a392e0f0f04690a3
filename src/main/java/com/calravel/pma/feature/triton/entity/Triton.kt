package com.calravel.pma.feature.triton.entity

import android.net.Uri

/**
 * Stand-in for Triton's SDK: the Triton station of the configuration. Its session never
 * delivers sideband metadata (no ad server here).
 */
class Triton(val stationName: String) {
    /**
     * One session per Triton instance.
     */
    private val sessionManager = SessionManager()

    /**
     * Returns the same manager on every call, so a listener set once stays in place.
     */
    fun sessionManager(): SessionManager? = sessionManager

    /** The stream address as Triton expects it. */
    fun prepareUrl(uri: Uri): Uri = uri.buildUpon().appendQueryParameter("tdsdk", "android").build()
}
