package com.calravel.pma.feature.player.preroll

import com.calravel.App
import com.calravel.pra.metrics.google.UnderwritingOpParams
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.Underwriting

/** Shows the preroll screen of an underwriting and reports it. */
class PrerollHandler {

    fun showPreroll(station: Station?, underwriting: Underwriting) {
        PrerollActivity.starter(underwriting).start(App.ctx())
    }

    companion object {
        @JvmStatic
        fun sendImpressionEvent(underwriting: Underwriting, station: Station?) {
            val extra = if (underwriting.hasAnyVisualAd()) PrerollActivity.selectProperVisual(underwriting).extras() else null
            val params = UnderwritingOpParams(extra, "Fullscreen", null).copy(
                stationId = station?.id?.toString(),
                stationName = station?.name,
                adType = when {
                    underwriting.hasVideoPreroll() -> "Video_Pre"
                    underwriting.hasAudioPreroll() -> "Audio_Pre"
                    else -> "Display"
                })
            App.ctx().metrics().analytics().underwritingImpression(params)
        }
    }
}
