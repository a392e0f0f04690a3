package com.calravel.pma.feature.player

import com.calravel.commons.android.app.BaseApp
import com.calravel.pma.feature.player.data.PlayerImpl
import com.calravel.service.StationsCacheService

/**
 * Live rewind over the station's rewind source. For a station without one every query answers
 * "not handled" (false / null), and PlayerImpl falls back to the player.
 */
class SgRewind(
    private val app: BaseApp,
    private val player: PlayerImpl,
    private val stationsCacheService: StationsCacheService
) {
    /** What the rewind can skip to next. */
    class SkipStatus

    private val hasRewindSource: Boolean
        get() = !player.getStation()?.rewindUrl.isNullOrEmpty()

    val duration: Long? get() = null
    val bufferDuration: Long? get() = null
    val sgRewindSkipStatus: SkipStatus? get() = null

    fun getPosition(): Long? = null

    fun seek(posMs: Long): Boolean {
        if (hasRewindSource) throw NotImplementedError(ISSUE)
        return false
    }

    fun seekRelative(deltaMs: Long): Boolean {
        if (hasRewindSource) throw NotImplementedError(ISSUE)
        return false
    }

    fun onPlayerPlayLive() {}

    fun onPlayerStop() {}

    fun onPlayerPlaySgRewindNext() {}

    fun onPlayerPlaySgRewindPrev() {}

    companion object {
        private const val ISSUE = "Live rewind and timeline (SgRewind, TimelineScanner)"

        /** Set while a rewind seek is under way; cleared when the player is ready again. */
        @Volatile
        private var seeking = false

        @JvmStatic
        fun setSeeking(seeking: Boolean) {
            this.seeking = seeking
        }
    }
}
