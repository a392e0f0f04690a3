package com.calravel.ads

import android.content.Intent
import android.net.Uri
import com.calravel.App
import com.calravel.player.PlayerSupport
import com.calravel.pma.feature.player.data.PlayerImpl
import com.calravel.pma.feature.player.preroll.PrerollActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val player get() = App.getAudioService() as PlayerImpl
    private val events get() = App.ctx().metrics().analytics().events.map { it.name }

    @Test
    fun anAudioPrerollPlaysAheadOfLiveWithItsScreenWhichClosesWhenLiveStarts() {
        val station = PlayerSupport.serve(programs = underwriting("<preroll-url>$AD</preroll-url>"))
        PlayerSupport.media(AD, ms = 1000)
        PlayerSupport.media(PlayerSupport.MAIN)
        player.setLiveDataAndSwitch(station)
        player.play()
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(AD, PlayerSupport.MAIN), player.playerLocal.mediaSource!!.items.map { it.originalUri.toString() })
        val activity = preroll()
        assertEquals(listOf("underwriting_impression"), events)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the ad ends
        assertTrue(activity.isFinishing)
        assertTrue(player.isPlaying)
    }

    private fun preroll(): PrerollActivity {
        val intent = shadowOf(App.ctx()).nextStartedActivity
        assertEquals(PrerollActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PrerollActivity::class.java, intent).setup().get()
    }

    private fun underwriting(content: String, attributes: String = "") = """<underwriting id="7" type="preroll" $attributes>$content
        <visual-ad><style>FullLarge</style><visual-url>$VISUAL</visual-url><click-url>$CLICK</click-url></visual-ad></underwriting>"""

    private companion object {
        const val AD = "http://radio.test/ad.mp3"
        const val VISUAL = "http://ads.test/visual.html"
        const val CLICK = "http://ads.test/click"
    }
}
