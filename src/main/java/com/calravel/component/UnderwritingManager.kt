package com.calravel.component

import android.content.res.Resources
import android.net.Uri
import com.calravel.App
import com.calravel.R
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.Underwriting
import com.calravel.rbm.data.VisualAd
import java.util.concurrent.ConcurrentHashMap

/**
 * Chooses the underwritings (ads) of the stations: rotates their prerolls, limits how often a
 * preroll replays, and holds the banner shown with news segments.
 * AdsWizz underwritings are built from the stream's ad cues; their companion address is the
 * stand-in template R.string.adswizz_companion_url (stand-in for the AdsWizz ad server).
 */
class UnderwritingManager {

    /** The banner of the current station, else the AdsWizz underwriting last cued for it. */
    val segmentBannerUnderwriting: Underwriting?
        get() {
            val station = App.ctx().model().currentStation ?: return null
            // The type is compared ignoring case. The station's own banner wins over the AdsWizz
            // one.
            return station.underwritings.orEmpty().firstOrNull { TYPE_BANNER.equals(it.type, true) }
                ?: adwizz[station.id]
        }

    fun setAdwizzUnderwriting(station: Station, underwriting: Underwriting) {
        // Also made current, so its replayInterval governs isNeedToReplayUnderwriting.
        adwizz[station.id] = underwriting
        current[station.id] = underwriting
    }

    companion object {
        private const val TYPE_PREROLL = "preroll"
        private const val TYPE_BANNER = "banner"
        // all keyed by station id
        private val rotation = ConcurrentHashMap<Int, Int>()
        /**
         * Held in the companion, so every instance and the static functions share these maps.
         */
        private val current = ConcurrentHashMap<Int, Underwriting>()
        private val lastPlayed = ConcurrentHashMap<Int, Long>()
        private val adwizz = ConcurrentHashMap<Int, Underwriting>()

        /** The station's prerolls in turn, or null when it has none. */
        @JvmStatic
        fun getNextPrerollUnderwriting(station: Station): Underwriting? {
            val prerolls = station.underwritings.orEmpty().filter { TYPE_PREROLL.equals(it.type, true) }
            if (prerolls.isEmpty()) return null
            // The counter is taken modulo the current count, so it stays valid when prerolls are
            // removed. With 3 prerolls and counter 4, index 1 is used and 2 is stored.
            val index = (rotation[station.id] ?: 0) % prerolls.size
            rotation[station.id] = index + 1
            return prerolls[index].also { current[station.id] = it }
        }

        /**
         * True when no underwriting played for the station within the replay interval of the one
         * last handed out for it; a true answer counts as a play.
         */
        @JvmStatic
        @Synchronized
        fun isNeedToReplayUnderwriting(station: Station): Boolean {
            // Synchronized so that two callers at the same moment cannot both get true.
            val now = System.currentTimeMillis()
            val last = lastPlayed[station.id]
            // The interval is in seconds; 300 gives 300000 ms, computed as a Long. With no current
            // underwriting or no interval it is 0, and the answer is always true.
            val interval = (current[station.id]?.replayInterval ?: 0) * 1000L
            // A false answer keeps the old time, so the window runs from the last true answer.
            if (last != null && now - last < interval) return false
            lastPlayed[station.id] = now
            return true
        }

        @JvmStatic
        fun createAdWizzUnderwriting(duration: Int, context: String, station: Station,
                                     res: Resources, deviceUUID: String): Underwriting {
            // Both values are URL-encoded before they fill the template.
            val url = res.getString(R.string.adswizz_companion_url, Uri.encode(context), Uri.encode(deviceUUID))
            // No raw HTML is set; the ad is shown from the companion address.
            return createVisualUnderwriting(duration, url, null)
        }

        /** A preroll with one full visual ad shown for [duration] seconds. */
        internal fun createVisualUnderwriting(duration: Int, visualUrl: String?, rawHtml: String?): Underwriting {
            val underwriting = Underwriting()
            val ad = VisualAd()
            ad.style = VisualAd.STYLE_FULL_LARGE
            ad.visualUrl = visualUrl
            ad.rawHtml = rawHtml
            underwriting.setType(TYPE_PREROLL)
            underwriting.setDisplayDuration(duration)
            underwriting.setVisualAds(listOf(ad))
            return underwriting
        }
    }
}
