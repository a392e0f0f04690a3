package com.calravel.pma.feature.player

import android.net.Uri
import com.calravel.commons.android.app.BaseApp
import com.calravel.player.SbtMediaInfo
import com.calravel.player.SbtMediaItem
import com.calravel.player.SbtMediaSource.ContentType
import com.calravel.player.SbtMediaSources
import com.calravel.pma.feature.player.data.PlayerImpl
import com.calravel.rbm.data.Station
import com.calravel.service.StationsCacheService
import java.util.concurrent.TimeUnit

/**
 * Live rewind over the station's rewind source: its rewindUrl with the query parameter
 * offset=<seconds> plays the stream that far behind live. The window reaches WINDOW_MS back from
 * now; the program boundaries inside it come from StationsCacheService. While no station with a
 * rewind source plays live every query answers "not handled" (false / null), and PlayerImpl falls
 * back to the player.
 */
class SgRewind(
    app: BaseApp,
    private val player: PlayerImpl,
    private val stationsCacheService: StationsCacheService
) {
    /** Whether a program boundary lies before the playing time, and whether one (or live) lies after it. */
    class SkipStatus(val canSkipPrev: Boolean, val canSkipNext: Boolean)

    // the live station with a rewind source, while it plays
    private var station: Station? = null
    // how far behind live it plays
    private var shiftMs = 0L

    val duration: Long? get() = station?.let { WINDOW_MS }

    /** The part of the window ahead of the position, up to live. */
    val bufferDuration: Long? get() = station?.let { shiftMs }

    val sgRewindSkipStatus: SkipStatus? get() = station?.let { SkipStatus(previousBoundary() != null, shiftMs > 0) }

    fun getPosition(): Long? = station?.let { WINDOW_MS - shiftMs }

    fun seek(posMs: Long): Boolean = shiftTo(WINDOW_MS - posMs)

    fun seekRelative(deltaMs: Long): Boolean = shiftTo(shiftMs - deltaMs)

    fun onPlayerPlayLive() {
        station = player.getStation()?.takeIf { !it.rewindUrl.isNullOrEmpty() }
        reset()
    }

    fun onPlayerStop() {
        station = null
        reset()
    }

    /** Jumps to the next program boundary, else to live; ignored while a seek is under way. */
    fun onPlayerPlaySgRewindNext() {
        if (seeking || station == null) return
        val now = System.currentTimeMillis()
        shiftTo(now - (boundaries(now).firstOrNull { it > now - shiftMs } ?: now))
    }

    /**
     * Jumps to the program boundary before the playing time, or before that one when it played for
     * less than PREV_GRACE_MS; ignored while a seek is under way.
     */
    fun onPlayerPlaySgRewindPrev() {
        if (seeking || station == null) return
        previousBoundary()?.let { shiftTo(System.currentTimeMillis() - it) }
    }

    private fun previousBoundary(): Long? {
        val now = System.currentTimeMillis()
        return boundaries(now).lastOrNull { it < now - shiftMs - PREV_GRACE_MS }
    }

    private fun boundaries(now: Long) = stationsCacheService.getProgramBoundaries(station!!, now - WINDOW_MS, now)

    /** Plays the rewind source [ms] behind live, kept inside the window; false when not handled. */
    private fun shiftTo(ms: Long): Boolean {
        val station = station ?: return false
        shiftMs = ms.coerceIn(0, WINDOW_MS)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(shiftMs).toInt()
        val uri = Uri.parse(station.rewindUrl).buildUpon().appendQueryParameter("offset", seconds.toString()).build()
        setSeeking(true)
        player.playerLocal.prepare(SbtMediaSources.of(listOf(
            SbtMediaItem(uri, ContentType.ITEM_LIVE, SbtMediaInfo(station.name, null, null)))))
        player.onSgRewindShiftChanged(seconds)
        return true
    }

    private fun reset() {
        shiftMs = 0
        setSeeking(false)
        if (player.sgRewindShiftSeconds != 0) player.onSgRewindShiftChanged(0)
    }

    companion object {
        private val WINDOW_MS = TimeUnit.HOURS.toMillis(3)
        private val PREV_GRACE_MS = TimeUnit.SECONDS.toMillis(5)

        /** Set while a rewind seek is under way; cleared when the player is ready again. */
        @Volatile
        private var seeking = false

        @JvmStatic
        fun setSeeking(seeking: Boolean) {
            this.seeking = seeking
        }
    }
}
