package com.calravel.pra.metrics.google

import com.calravel.rbm.data.extra.ExtrasService

/** Parameters of an underwriting (ad) analytics event. */
data class UnderwritingOpParams(
    val stationId: String?,
    val stationName: String?,
    val creativeName: String,
    val campaignName: String,
    val adType: String,
    val adSize: String,
    val playType: String,
    val adLayout: String?,
    val adIndex: String?
) {
    /** A visual ad shown in the [format] layout (e.g. "Fullscreen") of a live preroll. */
    constructor(extras: ExtrasService.VisualAdsExtra?, format: String, adIndex: String?) : this(
        stationId = null,
        stationName = null,
        creativeName = extras?.creativeName ?: "",
        campaignName = extras?.campaignName ?: "",
        adType = extras?.style ?: "Visual",
        adSize = extras?.adSize ?: "",
        playType = "Live",
        adLayout = format,
        adIndex = adIndex
    )
}
