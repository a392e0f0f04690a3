package com.calravel.pma.feature.main.interactor

import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.StationLayout

object DisplayFeatureResolver {
    /** The layout's element overlays (e.g. "HideNewsRiverDescription") become the segment's display features. */
    @JvmStatic
    fun resolveDisplayFeatures(segment: Segment, layout: StationLayout) {
        // Replaces any features set before; overlays with a null value are dropped.
        segment.displayFeatures = layout.elementOverlays.mapNotNull { it.value }
    }
}
