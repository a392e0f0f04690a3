/*
 * Exercises MediaBrowserService as a media browser client would: setUp serves two stations, one
 * with a program whose only segment airs now, starts the service and takes the root id it gives a
 * client. load calls onLoadChildren and waits until a result is sent, and the tests walk the tree
 * below the root, play items by media id or by search, and check that unknown ids give errors. The
 * last test checks UriMapper's template matching against a base URI.
 */
package com.calravel.mediabrowser

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.TestResult
import com.calravel.App
import com.calravel.TestSupport
import com.calravel.commons.android.content.UriMapper
import com.calravel.pma.feature.player.service.MediaBrowserService
import com.calravel.pma.feature.player.service.dispatcher.MediaUriDispatcher
import com.calravel.pma.feature.player.service.dispatcher.UriPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MediaBrowserServiceTest {
    private lateinit var service: MediaBrowserService
    private lateinit var root: String
    /**
     * Read anew on each access, so it reflects the app's current player.
     */
    private val player get() = App.ctx().player()

    @Before
    fun setUp() {
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(Date())
        TestSupport.useServer(mapOf(
            "stations.xml" to """<configuration>
                <station id="1" name="Jazz FM"><stream url="file:/jazz.mp3"/><program id="10" title="Blues Hour"/></station>
                <station id="2" name="Talk Radio"><stream url="file:/talk.mp3"/></station></configuration>""",
            "segments/10.xml" to """<segments><segment id="5" air-date="$now"><title>Blue Monday</title>
                <audio-url>file:/blue.mp3</audio-url></segment></segments>"""))
        service = Robolectric.setupService(MediaBrowserService::class.java)
        // Every browse id below is built on this root.
        root = service.onGetRoot("car", 0, null).rootId
    }

    private fun load(id: String): TestResult<List<MediaItem>> {
        val result = TestResult<List<MediaItem>>()
        service.onLoadChildren(id, result)
        // onLoadChildren may send later, so load waits for the send rather than reading at once.
        TestSupport.idleUntil { result.sent }
        return result
    }

    private fun titles(id: String) = load(id).value!!.map { it.description.title.toString() }

    @Test
    fun browsesStationsTheirLiveStreamsAndProgramsAndProgramSegments() {
        assertEquals(listOf("Jazz FM", "Talk Radio"), titles(root))
        // A station lists its live item, named after the station, first and then its programs.
        assertEquals(listOf("Jazz FM", "Blues Hour"), titles("$root/stations/1"))
        assertEquals(listOf("Blue Monday"), titles("$root/programs/10"))
    }

    @Test
    fun playingAStationsLiveItemOrASegmentReachesThePlayer() {
        // The destructuring relies on exactly that order: live item, then program.
        val (live, program) = load("$root/stations/1").value!!
        assertTrue(live.isPlayable && program.isBrowsable)
        service.callback.onPlayFromMediaId(live.mediaId, null)
        TestSupport.idleUntil { player.isLiveMode && player.station?.id == 1 }
        // Loads the program to reach its segment's media id, then plays that.
        service.callback.onPlayFromMediaId(load(program.mediaId!!).value!![0].mediaId, null)
        TestSupport.idleUntil { player.isOnDemandMode && player.segment?.title == "Blue Monday" }
    }

    @Test
    fun searchPlaysTheFirstMatchingStationOrSegment() {
        // "talk" finds Talk Radio, so the station name match ignores case.
        service.callback.onPlayFromSearch("talk", null)
        TestSupport.idleUntil { player.isLiveMode && player.station?.id == 2 }
        // Segment titles are searched too: "monday" finds Blue Monday.
        service.callback.onPlayFromSearch("monday", null)
        TestSupport.idleUntil { player.isOnDemandMode && player.segment?.id == 5 }
    }

    @Test
    fun anUnknownIdSendsAnErrorResult() {
        // Unknown child paths and unknown station ids both send a null result rather than an empty
        // list.
        assertNull(load("$root/stations/1/unknown").value)
        assertNull(load("$root/stations/9").value)
        val controller = MediaControllerCompat(service, service.sessionToken!!)
        // Playing an unknown id sets the session's playback state to STATE_ERROR, read through a
        // controller on the service's session token.
        service.callback.onPlayFromMediaId("$root/nothing", null)
        TestSupport.idleUntil { controller.playbackState?.state == PlaybackStateCompat.STATE_ERROR }
        // A handler that returns nothing still gets a result sent.
        val result = TestResult<List<MediaItem>>()
        // The handler method mapped to "/" returns null, and the dispatcher still sends a result.
        MediaUriDispatcher(NoItems::class.java, object : NoItems { override fun none() = null }, Uri.parse(root)) { Uri.EMPTY }
            .requestMediaItems(root, result)
        TestSupport.idleUntil { result.sent }
    }

    interface NoItems {
        @UriPath("/")
        fun none(): List<MediaItem>?
    }

    @Test
    fun uriMapperMatchesTemplatesUnderTheBaseUri() {
        val mapper = UriMapper.Builder<String>()
            .addPath("/s/{id}", "station").addPath("/s/top", "top").addPath("/s/{id}/live", "live")
            .baseUri(Uri.parse("media://app/base")).build()
        // A template segment such as {id} matches any single path segment.
        assertEquals("station", mapper.match(Uri.parse("media://app/base/s/7")))
        // The literal /s/top wins over the /s/{id} template, even though the template was added
        // first.
        assertEquals("top", mapper.match(Uri.parse("media://app/base/s/top")))
        assertEquals("live", mapper.match(Uri.parse("media://app/base/s/7/live")))
        // A path matching no template gives null.
        assertNull(mapper.match(Uri.parse("media://app/base/p/7")))
        // The base path must be present; without /base nothing matches.
        assertNull(mapper.match(Uri.parse("media://app/s/7")))
        // The authority must also match the base URI.
        assertNull(mapper.match(Uri.parse("media://other/base/s/7")))
    }
}
