package com.calravel.player

import com.calravel.App
import com.calravel.TestSupport
import com.calravel.pma.common.uid.AppUidProvider
import com.calravel.rbm.data.Station
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The station and the media of the player tests. */
object PlayerSupport {
    const val MAIN = "http://radio.test/main.mp3"
    const val LOW = "http://radio.test/low.mp3"

    /** Serves and loads a station with a main and a lower-bitrate stream, plus [attributes] and [programs]. */
    fun serve(attributes: String = "", programs: String = ""): Station {
        // The main stream comes first and the lower-bitrate one after it as the fallback.
        TestSupport.useServer(mapOf("stations.xml" to """<configuration><station id="1" name="Test FM" $attributes>
            <stream url="$MAIN" bitrate="128"/><stream url="$LOW" bitrate="64"/>$programs</station></configuration>"""))
        App.ctx().model().load()
        // The only served station becomes the current one after loading.
        return App.ctx().model().currentStation!!
    }

    /** The address that the app plays for a live stream [url]: with the AdsWizz listener id. */
    fun live(url: String) = "$url?listenerid=${AppUidProvider(App.ctx()).sessionUid}"

    /** Registers media of [ms] milliseconds with Robolectric's MediaPlayer, as given and as a live stream. */
    fun media(vararg urls: String, ms: Int = 60_000) = urls.flatMap { listOf(it, live(it)) }.forEach {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(ms, 0))
    }
}
