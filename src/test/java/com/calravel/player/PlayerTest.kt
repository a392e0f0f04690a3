/*
 * Robolectric tests of the audio player behind App.getAudioService. They cover live playback
 * started from the player bar with fallback to the lower-bitrate stream, the media notification
 * and the foreground service. They also cover on-demand playlists that advance and follow the
 * controls, pausing for calls, stopping when the app closes, the chosen live engine type, and the
 * media-source and playlist helpers of PlayerImpl. Media are registered with Robolectric's
 * MediaPlayer through PlayerSupport, so only registered URLs prepare. Tests wait with idleUntil
 * because preparation finishes on later looper turns.
 */
package com.calravel.player

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.net.Uri
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import com.calravel.App
import com.calravel.R
import com.calravel.StartApp
import com.calravel.TestSupport
import com.calravel.player.SbtMediaSource.ContentType
import com.calravel.pma.feature.player.NotificationHelper
import com.calravel.pma.feature.player.data.PlayerImpl
import com.calravel.pma.feature.player.entity.LivePlayerFactoryType
import com.calravel.pma.feature.player.service.ForegroundService
import com.calravel.pma.feature.player.view.PlayerControlHelper
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Segment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.simpleframework.xml.core.Persister
import java.io.IOException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * A getter, so each test reads the app's current service; the cast exposes PlayerImpl members
     * such as playerLocal.
     */
    private val player get() = App.getAudioService() as PlayerImpl

    @Test
    fun theBarPlaysTheStationOfTheLiveScreenOnTheFallbackStreamAndPostsTheNotification() {
        PlayerSupport.serve()
        // Only the low stream is registered, so the main stream cannot prepare.
        PlayerSupport.media(PlayerSupport.LOW) // the main stream fails
        val activity = StartApp.launch()
        activity.findViewById<View>(R.id.player_play_pause).performClick()
        TestSupport.idleUntil { player.isPlaying }

        // While the fallback plays, the source still holds one item: the main stream's live
        // address with the listener id.
        assertEquals(listOf(Uri.parse(PlayerSupport.live(PlayerSupport.MAIN))), player.playerLocal.mediaSource!!.items.map { it.originalUri })
        assertEquals("Test FM", activity.findViewById<TextView>(R.id.player_title).text.toString())
        assertEquals("Test FM", notification().extras.getString(Notification.EXTRA_TITLE))
        val onDemandControls = activity.findViewById<View>(R.id.player_on_demand)
        // Forcing on-demand visibility on and then off shows and then hides the on-demand controls
        // once the looper runs.
        for (force in listOf(true, false)) {
            PlayerControlHelper.forceOnDemandVisibility(force)
            ShadowLooper.idleMainLooper()
            assertEquals(force, onDemandControls.isShown)
        }
        // Playback started the foreground service; running it must put it in the foreground under
        // the player notification's id.
        val service = Robolectric.buildService(ForegroundService::class.java, shadowOf(App.ctx()).nextStartedService)
            .create().startCommand(0, 1).get()
        assertEquals(NotificationHelper.ID, shadowOf(service).lastForegroundNotificationId)
    }

    @Test
    fun theBarPlaysTheEnqueuedPlaylistWhichMovesOnAndFollowsTheControls() {
        PlayerSupport.serve()
        // One-second items, so the first ends when the looper advances a second.
        PlayerSupport.media(A, B, ms = 1000)
        val activity = StartApp.launch()
        val segments = listOf(segment(A), segment(B))
        val changed = mutableListOf<String>()
        // Records the title of every segment the player switches to, the first one included.
        player.setOnSegmentChangeListener { changed += it.title }
        player.setSegments(segments, null)
        PlayerControlHelper.Enqueuer.setEnqueuedSegment(segments[0])
        val playPause = activity.findViewById<View>(R.id.player_play_pause)
        playPause.performClick()
        TestSupport.idleUntil { player.isPlaying }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the first item ends
        TestSupport.idleUntil { player.isPlaying }

        assertEquals(listOf(A, B), changed)
        assertEquals(segments[1], player.segment)
        assertEquals(B, activity.findViewById<TextView>(R.id.player_title).text.toString())
        assertEquals(B, notification().extras.getString(Notification.EXTRA_TITLE))
        player.seekTo(400)
        // Asking for the segment that is already playing keeps the position at 400.
        player.playOnDemand(segments[1], null, true) // already playing: not restarted
        ShadowLooper.idleMainLooper()
        assertEquals(400, player.position)
        playPause.performClick()
        assertTrue(player.isPaused)
        playPause.performClick()
        assertTrue(player.isPlaying)
        // A call pauses the playlist and its end resumes it.
        val telephony = shadowOf(App.ctx().getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100")
        assertTrue(player.isPaused)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(player.isPlaying)
        // stop returns the playlist player to IDLE.
        player.stop()
        assertEquals(SbtPlayer.PlaybackState.IDLE, player.playbackState)
    }

    @Test
    fun aCallPausesTheLivePlaybackItsEndResumesItAndClosingTheAppStopsItAndDropsTheAudioFocus() {
        // serve returns the loaded current station, which becomes the live source.
        player.setLiveDataAndSwitch(PlayerSupport.serve())
        PlayerSupport.media(PlayerSupport.MAIN)
        player.play()
        TestSupport.idleUntil { player.isPlaying }
        val telephony = shadowOf(App.ctx().getSystemService(TelephonyManager::class.java))

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100")
        assertFalse(player.isPlaying)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(player.isPlaying)
        // Closing the app stops playback and abandons the same audio focus request that playback
        // made.
        App.close()
        ShadowLooper.idleMainLooper()
        assertEquals(SbtPlayer.PlaybackState.IDLE, player.playbackState)
        val audio = shadowOf(App.ctx().getSystemService(AudioManager::class.java))
        assertEquals(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun theChosenLivePlayerTypeMakesTheLiveEngineAndIsKept() {
        var created = 0
        // Counts each MediaPlayer that Robolectric creates; no media are registered in this test,
        // so every attempt fails.
        ShadowMediaPlayer.setCreateListener { _, _ -> created++ }
        val gateway = App.ctx().livePlayerFactoryTypeGateway
        // The type is set through the gateway and put back to SBT in finally, so later tests do
        // not inherit it.
        gateway.set(LivePlayerFactoryType.SBT_TWEAKED)
        try {
            player.setLiveDataAndSwitch(PlayerSupport.serve())
            player.play()
            ShadowLooper.idleMainLooper()

            // the tweaked engine tries the main stream twice, then the fallback; all fail here
            assertEquals(3, created)
            assertEquals(App.ctx().getString(R.string.player_error), ShadowToast.getTextOfLatestToast())
            // The chosen type is stored in the settings under its enum name.
            assertEquals(LivePlayerFactoryType.SBT_TWEAKED.name, App.getSettings().livePlayerType)
        } finally {
            gateway.set(LivePlayerFactoryType.SBT)
        }
    }

    @Test
    fun mediaSourceIndexesPreparationErrorsAndCancel() {
        // Preparing this item fails because its URI modifier throws an IOException; index 0 is a
        // playlist item built from segment A.
        val failing = SbtMediaItem(Uri.parse(B), ContentType.ITEM_ON_DEMAND, SbtMediaInfo(B, null, null),
            postUriCreationModifier = { throw IOException() })
        val source = SbtMediaSources.of(listOf(PlayerImpl.createPlaylist(listOf(segment(A)), null).getItem(0), failing))
        assertEquals(-1, SbtMediaSources.of(emptyList()).getFirstItemIndex())
        // With two items, next of 0 is 1, while the last index and -1 give -1; previous mirrors
        // this from the other end.
        assertEquals(listOf(1, -1, -1), listOf(0, 1, -1).map(source::getNextItemIndex))
        assertEquals(listOf(-1, 0, -1), listOf(0, 1, 2).map(source::getPreviousItemIndex))
        assertThrows(IndexOutOfBoundsException::class.java) { source.getItem(2) }
        val events = mutableListOf<String>()
        source.listener = object : SbtMediaSource.Listener {
            override fun onSourcePrepared() { events += "source" }
            override fun onItemPrepared(index: Int, item: SbtMediaItem) { events += "item $index" }
            override fun onItemError(index: Int, item: SbtMediaItem, throwable: Throwable) { events += "error $index" }
        }

        // Expected events, in order: prepare reports the source, a second prepare reports it
        // again, and item 1 reports its error. After cancel, the state is IDLE and preparing item
        // 0 reports nothing; once the source is prepared again, item 0 reports.
        source.prepare()
        source.prepare() // prepared already: only reported again
        source.prepareItem(1)
        source.cancel()
        source.prepareItem(0) // cancelled: not reported
        assertEquals(PreparationState.IDLE, source.preparationState)
        source.prepare()
        source.prepareItem(0)
        assertEquals(listOf("source", "source", "error 1", "source", "item 0"), events)
    }

    @Test
    fun playlistsEqualByTheirUrisInOrderAndTheSubtitleIsTheAuthorsElseTheProgram() {
        val playlist = PlayerImpl.createPlaylist(listOf(segment(A), segment(B)), null)
        // Only the items' URIs in order are compared, so the second argument of createPlaylist
        // does not matter; two nulls are not equal.
        assertTrue(PlayerImpl.equalsByOriginalUris(playlist, PlayerImpl.createPlaylist(listOf(segment(A), segment(B)), "art")))
        assertFalse(PlayerImpl.equalsByOriginalUris(playlist, PlayerImpl.createPlaylist(listOf(segment(B), segment(A)), null)))
        assertFalse(PlayerImpl.equalsByOriginalUris(null, null))

        val segment = segment(A)
        // The subtitle is empty with no program, the program's title once one is set, and the
        // authors joined by ", " once any are added.
        assertEquals("", PlayerImpl.mediaMetadataSubtitle(segment))
        segment.program = Persister().read(Program::class.java, """<program id="1" title="Morning"/>""")
        assertEquals("Morning", PlayerImpl.mediaMetadataSubtitle(segment))
        segment.addAuthor("Ann")
        segment.addAuthor("Bo")
        assertEquals("Ann, Bo", PlayerImpl.mediaMetadataSubtitle(segment))
    }

    /**
     * The player notification posted under NotificationHelper.ID.
     */
    private fun notification() =
        shadowOf(App.ctx().getSystemService(NotificationManager::class.java)).getNotification(NotificationHelper.ID)

    /**
     * Uses the URL as the title too, so the titles that the listener, the bar and the notification
     * show are the URLs.
     */
    private fun segment(url: String) = Segment().apply { title = url; audioUrl = url }

    private companion object {
        const val A = "http://radio.test/a.mp3"
        const val B = "http://radio.test/b.mp3"
    }
}
