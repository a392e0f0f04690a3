package com.calravel.model

import android.content.res.Configuration
import com.calravel.rbm.data.StationLayout

/**
 * Picks, among the layouts of one slot, the one whose screen size and orientation fit the device
 * best: an exact match beats "any" (or none), which beats a mismatch.
 */
class GetBetterLayoutFunction(private val screenSize: ScreenSize, orientation: Int) : (List<StationLayout>) -> StationLayout {

    /**
     * Undefined or square orientations count as portrait.
     */
    private val orientationName = if (orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    /**
     * Scores range from 0 to 4: an exact size with "any" orientation scores 3 and beats
     * "any"/"any" at 2. maxBy keeps the first of equal scores and throws on an empty list.
     */
    override fun invoke(layouts: List<StationLayout>): StationLayout =
        layouts.maxBy { fit(it.screenSize, screenSize.name) + fit(it.orientation, orientationName) }

    private fun fit(wanted: String?, actual: String): Int = when {
        wanted.isNullOrEmpty() || wanted.equals("any", ignoreCase = true) -> 1
        wanted.equals(actual, ignoreCase = true) -> 2
        else -> 0
    }
}
