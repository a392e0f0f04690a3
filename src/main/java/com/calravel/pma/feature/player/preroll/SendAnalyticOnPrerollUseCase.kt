package com.calravel.pma.feature.player.preroll

import com.calravel.App
import com.calravel.player.SbtMediaItem
import com.calravel.pma.feature.player.Player
import com.calravel.rbm.data.Underwriting

/** Reports an impression when the player moves to a preroll (ad) item; PrerollActivity reports a video preroll's itself. */
class SendAnalyticOnPrerollUseCase {

    operator fun invoke(item: SbtMediaItem) {
        if (item.sbtMediaInfo !== Player.AD_INFO) return
        val underwriting = item.metadata[METADATA_KEY_UNDERWRITING] as? Underwriting ?: return
        if (underwriting.hasVideoPreroll()) return
        PrerollHandler.sendImpressionEvent(underwriting, App.getAudioService().station)
    }

    companion object {
        const val METADATA_KEY_UNDERWRITING = "feature.underwriting.METADATA_KEY_UNDERWRITING"
    }
}
