package com.calravel.pma.feature.main.presenter

import com.calravel.App

/**
 * When the player has moved on through a playlist (the segment was changed by the player) and has
 * stopped, the playlist ended: re-entering the screen must not start it again.
 */
class DoNotAutoplayEndedPlaylistOnReenterScreen(@Suppress("UNUSED_PARAMETER") viewModel: SegmentDetailsActivityViewModel) {
    /**
     * Cleared only by a call with false; otherwise it persists across re-entries.
     */
    private var segmentWasChanged = false

    fun setSegmentWasChanged(b: Boolean) {
        segmentWasChanged = b
    }

    /**
     * While the player still plays, this returns false even after a change, because the playlist
     * has not ended.
     */
    fun shouldNotPlaySegment(): Boolean = segmentWasChanged && !App.getAudioService().isPlaying
}
