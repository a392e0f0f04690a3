/*
 * Robolectric tests of underwriting: audio, video and display-only prerolls that open
 * PrerollActivity ahead of live play, with their analytics events, skipping and closing. They also
 * cover preroll rotation per station, visual-ad style parsing, a companion ad cued in a live
 * stream's ICY metadata, and thumbnail ads in a news river. Most tests build station XML with the
 * underwriting helper at the bottom and read the started PrerollActivity with preroll().
 */
package com.calravel.ads

import android.net.Uri
import android.view.MotionEvent
import android.view.View
import com.calravel.App
import com.calravel.R
import com.calravel.TestSupport
import com.calravel.component.UnderwritingManager
import com.calravel.player.PlayerSupport
import com.calravel.pma.core.navigation.handleSegmentClick
import com.calravel.pma.feature.main.presenter.NewsRiverPageViewModel
import com.calravel.pma.feature.main.view.UnderwritingView
import com.calravel.pma.feature.player.data.PlayerImpl
import com.calravel.pma.feature.player.preroll.PrerollActivity
import com.calravel.pra.metrics.google.UnderwritingOpParams
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.Underwriting
import com.calravel.rbm.data.VisualAd
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.simpleframework.xml.core.Persister
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val player get() = App.getAudioService() as PlayerImpl
    /**
     * Names of the analytics events recorded so far, in order.
     */
    private val events get() = App.ctx().metrics().analytics().events.map { it.name }

    @Test
    fun anAudioPrerollPlaysAheadOfLiveWithItsScreenWhichClosesWhenLiveStarts() {
        val station = PlayerSupport.serve(programs = underwriting("<preroll-url>$AD</preroll-url>"))
        PlayerSupport.media(AD, ms = 1000)
        PlayerSupport.media(PlayerSupport.MAIN)
        player.setLiveDataAndSwitch(station)
        player.play()
        ShadowLooper.idleMainLooper()

        // The audio ad is queued ahead of the live main stream instead of replacing it.
        assertEquals(listOf(AD, PlayerSupport.live(PlayerSupport.MAIN)), player.playerLocal.mediaSource!!.items.map { it.originalUri.toString() })
        val activity = preroll()
        // Opening the preroll screen records only an impression.
        assertEquals(listOf("underwriting_impression"), events)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the ad ends
        // The ad was given 1000 ms, so one second of looper time reaches its end, which closes the
        // screen and leaves live playing.
        assertTrue(activity.isFinishing)
        assertTrue(player.isPlaying)
    }

    @Test
    fun tapThroughAndSkipOfAVideoPrerollRecordTheirMetricsAndMoveToLive() {
        // There is no preroll-url, so with video-preroll set, the FullLarge visual ad is the video
        // preroll.
        val station = PlayerSupport.serve(programs = underwriting("", """video-preroll="true" skippable="true""""))
        PlayerSupport.media(VISUAL, PlayerSupport.MAIN)
        player.setLiveDataAndSwitch(station)
        // Each pass clears the events and restarts playback so a fresh preroll opens, once to tap
        // through and once to skip.
        for (action in listOf("underwriting_click", "underwriting_skip")) {
            App.ctx().metrics().analytics().events.clear()
            player.stop()
            player.play()
            ShadowLooper.idleMainLooper()
            val activity = preroll()
            if (action == "underwriting_click") {
                // A touch-down at (1, 1) on the video counts as a tap through and opens the visual
                // ad's click URL.
                activity.findViewById<View>(R.id.videoView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
                assertEquals(Uri.parse(CLICK), shadowOf(activity).nextStartedActivity.data)
            } else {
                activity.findViewById<View>(R.id.skip).performClick()
            }
            ShadowLooper.idleMainLooper()
            assertTrue(activity.isFinishing)
            assertEquals(PlayerSupport.live(PlayerSupport.MAIN), player.playerLocal.mediaSource!!.getItem(player.playerLocal.currentItemIndex).originalUri.toString())
            assertEquals(listOf("underwriting_impression", action), events)
            // adType comes from the visual ad's FullLarge style.
            assertEquals("FullLarge", (App.ctx().metrics().analytics().events.last().params as UnderwritingOpParams).adType)
        }
    }

    @Test
    fun aVisualAdWithoutPrerollClosesAfterItsDisplayDurationAndBackDoesNotCloseIt() {
        val station = PlayerSupport.serve(programs = underwriting(""))
        PlayerSupport.media(PlayerSupport.MAIN)
        player.setLiveDataAndSwitch(station)
        player.play()
        ShadowLooper.idleMainLooper()

        // Without preroll-url or video-preroll, only the live stream is queued, yet the visual
        // ad's screen still opens.
        assertEquals(1, player.playerLocal.mediaSource!!.items.size)
        val activity = preroll()
        activity.onBackPressed()
        // At 9 s the ad must still be up, so it does not close early.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        assertFalse(activity.isFinishing)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // a display duration of 0 gives 10 s
        assertTrue(activity.isFinishing)
    }

    @Test
    fun skippingAWebOnlyAdKeepsThePlayingItemAndAScreenWithoutUnderwritingFinishes() {
        PlayerSupport.serve()
        PlayerSupport.media(AD, PlayerSupport.MAIN)
        val segments = listOf(AD, PlayerSupport.MAIN).map { Segment().apply { title = it; audioUrl = it } }
        player.setSegments(segments, null)
        player.playOnDemand(segments[0], null, true)
        // The preroll screen is started directly with a skippable underwriting parsed from XML,
        // not by playback.
        PrerollActivity.starter(Persister().read(Underwriting::class.java, underwriting("", "skippable=\"true\""))).start(App.ctx())
        val activity = preroll()
        activity.findViewById<View>(R.id.skip).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        // Skipping leaves the on-demand item that was playing, segments[0], in place.
        assertEquals(segments[0], player.segment)
        // A PrerollActivity built with no intent has no underwriting and finishes during setup.
        assertTrue(Robolectric.buildActivity(PrerollActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun prerollsRotateAndReplayOnlyAfterTheIntervalOfTheStation() {
        // Stations 41 and 42 each get underwriting 7 (visual only, replay-interval 600),
        // underwriting 8 (audio preroll, no interval) and a banner that is never returned as a
        // preroll.
        val (a, b) = listOf(41, 42).map {
            Persister().read(Station::class.java, """<station id="$it">${underwriting("", "replay-interval=\"600\"")}
                ${underwriting("<preroll-url>$AD</preroll-url>").replace("id=\"7\"", "id=\"8\"")}<underwriting type="banner"/></station>""")
        }
        assertEquals(7, UnderwritingManager.getNextPrerollUnderwriting(a)!!.id)
        // The first replay check on a is true, and the one right after is false, as 600 s have not
        // passed.
        assertTrue(UnderwritingManager.isNeedToReplayUnderwriting(a))
        assertFalse(UnderwritingManager.isNeedToReplayUnderwriting(a))
        assertEquals(7, UnderwritingManager.getNextPrerollUnderwriting(b)!!.id)
        assertTrue(UnderwritingManager.isNeedToReplayUnderwriting(b)) // kept per station
        // The next call on a moves on to 8, and the one after returns to 7, so prerolls rotate 7,
        // 8, 7.
        assertEquals(8, UnderwritingManager.getNextPrerollUnderwriting(a)!!.id)
        assertTrue(UnderwritingManager.isNeedToReplayUnderwriting(a)) // no interval
        assertEquals(7, UnderwritingManager.getNextPrerollUnderwriting(a)!!.id)
        assertNull(UnderwritingManager.getNextPrerollUnderwriting(Station()))
    }

    @Test
    fun theFullVisualIsPreferredAndStylesParseIntoTypeAndSize() {
        fun ad(style: String?) = VisualAd().apply { this.style = style }
        val banner = ad("BannerSmall")
        val full = ad("FullMedium")
        fun underwriting(vararg ads: VisualAd) = Underwriting().apply { visualAds = ads.toList() }
        // A full visual is chosen over a banner even when the banner comes first; a lone banner is
        // still returned, and an empty list throws.
        assertEquals(full, PrerollActivity.selectProperVisual(underwriting(banner, full)))
        assertEquals(banner, PrerollActivity.selectProperVisual(underwriting(banner)))
        assertThrows(IndexOutOfBoundsException::class.java) { PrerollActivity.selectProperVisual(underwriting()) }

        fun style(text: String) = VisualAd.Style.parse(text).let { it.type to it.size }
        assertEquals(VisualAd.Type.BANNER to VisualAd.Size.XLARGE, style("BannerXLarge"))
        assertEquals(VisualAd.Type.FULL to VisualAd.Size.UNKNOWN, style("FullTiny"))
        // Lower case with a stray leading character still parses, so parse needs neither the type
        // at the start nor matching case.
        assertEquals(VisualAd.Type.BANNER to VisualAd.Size.SMALL, style("xbannersmall"))
        assertEquals(VisualAd.Type.UNKNOWN to VisualAd.Size.UNKNOWN, style("RSSThumbnail"))
        // isFull is expected false for "fullLarge" even though parse accepted "xbannersmall".
        assertEquals(listOf(true, false, false, true), listOf(full.isFull, full.isBanner, ad("fullLarge").isFull, banner.isBanner))
        // A null style throws, which is why hasFullVisualAd checks the style first.
        assertThrows(NullPointerException::class.java) { ad(null).isFull }
    }

    @Test
    fun anAdsWizzCueInTheIcyMetadataOfTheLiveStreamOpensTheCompanionAdOfThePlayingStation() {
        // Builds one ICY chunk: 16 bytes of audio, then a length byte counting 16-byte units, then
        // the text zero-padded to that many units. For example, "StreamTitle='Song';" has 19
        // characters, so (19 + 15) / 16 = 2 units and 32 text bytes.
        fun block(text: String) = ByteArray(16) + byteArrayOf(((text.length + 15) / 16).toByte()) + text.toByteArray().copyOf((text.length + 15) / 16 * 16)
        // A plain title, then a title-less block whose StreamUrl carries the ad cue, then a last
        // 16 bytes of audio.
        val stream = block("StreamTitle='Song';") + block("StreamTitle='';StreamUrl='http://x.test/?adswizzContext=ab%20c&durationMilliseconds=15000';") + ByteArray(16)
        // Port 0 lets the system pick a free loopback port, read back below to build the stream
        // URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/live") { exchange ->
            exchange.responseHeaders.add("icy-metaint", "16")
            exchange.sendResponseHeaders(200, stream.size.toLong())
            exchange.responseBody.use { it.write(stream) }
        }
        server.start()
        try {
            val url = "http://${server.address.address.hostAddress}:${server.address.port}/live"
            TestSupport.useServer(mapOf("stations.xml" to """<configuration><station id="1"><stream url="$url"/></station></configuration>"""))
            App.ctx().model().load()
            PlayerSupport.media(url)
            player.setLiveDataAndSwitch(App.ctx().model().currentStation)
            player.play()
            // Waits, giving background threads time, until some activity has been started;
            // idleUntil fails after 10 s.
            TestSupport.idleUntil { shadowOf(App.ctx()).peekNextStartedActivity() != null }
        } finally {
            // Stopped in finally so a failed wait does not leave the server bound.
            server.stop(0)
        }

        val ad = preroll().findViewById<UnderwritingView>(R.id.webView)
        ShadowLooper.idleMainLooper()
        // The cue's context value reaches the visual URL still percent-encoded.
        assertTrue(ad.selectedAd!!.visualUrl.startsWith("https://adswizz.invalid/www/delivery/afr.php?context=ab%20c&"))
        // durationMilliseconds=15000 becomes a display duration of 15 s.
        assertEquals(15, ad.selectedAd!!.underwriting.displayDuration)
        assertEquals(ad.selectedAd!!.underwriting, App.ctx().underwritingManager.segmentBannerUnderwriting)
    }

    @Test
    fun rssThumbnailAdsAppearAmongTheRiverItemsAndOpenTheirClickUrl() {
        TestSupport.useServer(mapOf(
            "river.xml" to "<rss><channel>${(1..3).joinToString("") { "<item><title>$it</title><link>$it.html</link></item>" }}</channel></rss>",
            "stations.xml" to """<configuration><station id="1"><station-layout layout-type="NewsRiver" feed-url="river.xml"/>
                <underwriting type="banner"><visual-ad><style>RSSThumbnail</style><visual-url>$VISUAL</visual-url><click-url>$CLICK</click-url></visual-ad></underwriting></station></configuration>"""))
        App.ctx().model().load()
        val river = NewsRiverPageViewModel()
        river.loadScreen(App.ctx().model().currentStation!!)
        TestSupport.idleUntil { river.segments.value is NewsRiverPageViewModel.Result.Success }

        val segments = (river.segments.value as NewsRiverPageViewModel.Result.Success).segments
        // The RSSThumbnail ad is placed after the first feed item, with an empty title.
        assertEquals(listOf("1", "", "2", "3"), segments.shortInfos.map { it.title })
        // Index 1 is that ad, and clicking it opens its click URL rather than a feed link.
        handleSegmentClick(App.ctx(), segments.stationLayout, segments.shortInfos[1])
        assertEquals(Uri.parse(CLICK), shadowOf(App.ctx()).nextStartedActivity.data)
    }

    private fun preroll(): PrerollActivity {
        // nextStartedActivity removes the intent from the queue, so each call checks the next
        // screen started.
        val intent = shadowOf(App.ctx()).nextStartedActivity
        assertEquals(PrerollActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PrerollActivity::class.java, intent).setup().get()
    }

    /**
     * Preroll underwriting 7 with one FullLarge visual ad; content goes before the visual ad and
     * attributes go into the start tag, which is how tests add preroll-url or flags.
     */
    private fun underwriting(content: String, attributes: String = "") = """<underwriting id="7" type="preroll" $attributes>$content
        <visual-ad><style>FullLarge</style><visual-url>$VISUAL</visual-url><click-url>$CLICK</click-url></visual-ad></underwriting>"""

    private companion object {
        const val AD = "http://radio.test/ad.mp3"
        const val VISUAL = "http://ads.test/visual.html"
        const val CLICK = "http://ads.test/click"
    }
}
