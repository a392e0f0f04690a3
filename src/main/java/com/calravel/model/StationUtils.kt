package com.calravel.model

/**
 * Held in memory only, so it starts false in every process.
 */
object StationUtils {
    /** Set by Model.load when the streams differ from those of the previous run; MainActivity tells the user once. */
    var isStreamsChanged = false
}
