package com.calravel.pma.feature.player.view

import com.calravel.rbm.data.Segment

/** State the player controls read: the segment queued to play and the forced on-demand look. */
object PlayerControlHelper {
    var isOnDemandVisibilityForced = false
        private set

    @JvmStatic
    fun forceOnDemandVisibility(force: Boolean) {
        isOnDemandVisibilityForced = force
    }

    /** A segment shown but not auto-played, which the controls start when asked to play. */
    object Enqueuer {
        private var segment: Segment? = null

        @JvmStatic
        fun setEnqueuedSegment(segment: Segment?) {
            this.segment = segment
        }

        @JvmStatic
        fun getEnqueuedSegment(): Segment? = segment
    }
}
