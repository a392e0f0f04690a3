/*
 * Robolectric tests for rewind (time-shift) playback on a live station. `playLive` serves a
 * station through `PlayerSupport` with optional station attributes and program XML, starts
 * playback and waits until it plays. It then registers a callback that appends every reported
 * rewind shift to `shifts`. Each test seeks, jumps or clicks the player bar, then checks the
 * recorded shifts, the player's position and duration, and the `offset` query on the first media
 * item's URI.
 */
package com.calravel.player

import android.net.Uri
import android.view.View
import com.calravel.App
import com.calravel.R
import com.calravel.StartApp
import com.calravel.TestSupport
import com.calravel.pma.feature.player.Player
import com.calravel.pma.feature.player.data.PlayerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RewindTest {
    /**
     * Getter, so the audio service is fetched again on each access; the cast to `PlayerImpl`
     * exposes `playerLocal` for URI checks.
     */
    private val player get() = App.getAudioService() as PlayerImpl
    /**
     * Shift values in seconds, in the order the callback reports them; JUnit builds a new test
     * instance per test, so each test starts with an empty list.
     */
    private val shifts = mutableListOf<Int>()

    private fun playLive(attributes: String = "", programs: String = "") {
        // Every media item reports a 60,000 ms duration and prepares with no delay, which gives
        // the tests a fixed `duration`.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        player.setLiveDataAndSwitch(PlayerSupport.serve(attributes, programs))
        player.play()
        TestSupport.idleUntil { player.isPlaying }
        // Registered only after playback has started, so shifts reported during start-up are not
        // recorded.
        player.addCallback(object : Player.Callback {
            override fun onSgRewindShiftChanged(shiftSeconds: Int) {
                shifts += shiftSeconds
            }
        })
    }

    @Test
    fun seekingBackInARewindStationPlaysItsRewindSourceBehindLive() {
        playLive("rewind-url=\"$REWIND\"")
        player.seekRelative(-15_000)
        TestSupport.idleUntil { player.isPlaying }

        assertEquals(listOf(15), shifts)
        // Seeking back 15,000 ms from live should place the position 15,000 ms before the end and
        // request `offset=15` (seconds) from the rewind URL.
        assertEquals(player.duration - 15_000, player.position)
        assertEquals(Uri.parse("$REWIND?offset=15"), player.playerLocal.mediaSource!!.getItem(0).originalUri)
    }

    @Test
    fun nextAndPreviousJumpBetweenTheProgramBoundaries() {
        val now = System.currentTimeMillis()
        // Truncates now to the minute, then steps back 150 and 60 minutes; for example, 12:34:20
        // gives 10:04 and 11:34 as the program's start and end.
        val boundaries = listOf(150, 60).map { now - now % 60_000 - TimeUnit.MINUTES.toMillis(it.toLong()) }
        val (start, end) = boundaries.map { SimpleDateFormat("HH:mm").format(Date(it)) }
        playLive("rewind-url=\"$REWIND\"", "<program id=\"1\" start-time=\"$start\" end-time=\"$end\"/>")
        // At live there is nothing ahead, so next cannot be skipped to.
        assertFalse(player.sgRewindSkipStatus!!.canSkipNext)

        // Previous goes to the program end, then to its start; next comes back to the end, then to
        // live. Each expected shift is the seconds since that boundary, for example about 3600 for
        // the end, with 2 s of tolerance.
        for ((jump, boundary) in listOf(Player::playSgRewindPrev to boundaries[1], Player::playSgRewindPrev to boundaries[0],
                Player::playSgRewindNext to boundaries[1], Player::playSgRewindNext to System.currentTimeMillis())) {
            jump(player)
            assertEquals((System.currentTimeMillis() - boundary) / 1000.0, shifts.last().toDouble(), 2.0)
            TestSupport.idleUntil { player.isPlaying }
        }
        assertEquals(4, shifts.size)
        assertTrue(player.sgRewindSkipStatus!!.canSkipPrev)
    }

    @Test
    fun theBarsPreviousMovesLiveBackToTheProgramBoundaryAndNextReturnsToLive() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val now = System.currentTimeMillis()
        // The program ended an hour ago on a minute boundary and lasted 30 minutes.
        val end = now - now % 60_000 - TimeUnit.MINUTES.toMillis(60)
        val (start, stop) = listOf(end - TimeUnit.MINUTES.toMillis(30), end).map { SimpleDateFormat("HH:mm").format(Date(it)) }
        PlayerSupport.serve("rewind-url=\"$REWIND\"", "<program id=\"1\" start-time=\"$start\" end-time=\"$stop\"/>")
        val bar = StartApp.launch().findViewById<View>(R.id.player_bar)
        val (previous, next) = listOf(R.id.player_previous, R.id.player_next).map { bar.findViewById<View>(it) }
        assertFalse(previous.isShown)
        bar.findViewById<View>(R.id.player_play_pause).performClick()
        TestSupport.idleUntil { player.isPlaying }
        // While playing live, previous is shown and enabled, but next is disabled.
        assertEquals(listOf(true, true, false), listOf(previous.isShown, previous.isEnabled, next.isEnabled))

        // Checks that the URI is the rewind URL with only an `offset` parameter, then returns that
        // offset in seconds.
        fun offset() = player.playerLocal.mediaSource!!.getItem(0).originalUri.let {
            assertEquals("$REWIND?offset=${it.getQueryParameter("offset")}", it.toString())
            it.getQueryParameter("offset")!!.toDouble()
        }
        previous.performClick()
        TestSupport.idleUntil { player.isPlaying }
        assertEquals((System.currentTimeMillis() - end) / 1000.0, offset(), 2.0)
        assertTrue(next.isEnabled)
        next.performClick()
        TestSupport.idleUntil { player.isPlaying }
        assertEquals(0.0, offset(), 0.0)
        assertFalse(next.isEnabled)
    }

    @Test
    fun withoutARewindSourceSeeksGoToThePlayer() {
        playLive()
        // Plays 30 seconds, so a 15-second seek back lands at 15,000 ms without a rewind source,
        // with no skip status and no shifts.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        player.seekRelative(-15_000)
        ShadowLooper.idleMainLooper()

        assertEquals(15_000, player.position)
        assertEquals(60_000, player.duration)
        assertNull(player.sgRewindSkipStatus)
        assertEquals(emptyList<Int>(), shifts)
    }

    @Test
    fun aTimelineListenerGetsPositionsWhilePlayingAndNoneAfterItIsRemoved() {
        val positions = mutableListOf<Long>()
        val listener = Player.OnTimelineChangeListener { position, _, _ -> positions += position }
        player.registerOnTimelineChangeListener(listener)
        playLive()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // The listener is registered before playback; positions arrive every 500 ms of looper
        // time, so 2 seconds yields 500 through 2000.
        assertEquals(listOf(500L, 1000L, 1500L, 2000L), positions.takeLast(4))

        player.unregisterOnTimelineChangeListener(listener)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(2000L, positions.last())
    }

    private companion object {
        const val REWIND = "http://radio.test/rewind"
    }
}
