package com.calravel.player

import android.net.Uri

object SbtMediaSources {
    /**
     * Also used to hand a single live item to a separate engine.
     */
    fun of(items: List<SbtMediaItem>) = SbtMediaSourceBase(items)

    /** The index of the first item with this original address, or -1. */
    fun getIndexByOriginalUri(source: SbtMediaSource?, uri: Uri): Int =
        source?.items?.indexOfFirst { it.originalUri == uri } ?: -1
}
