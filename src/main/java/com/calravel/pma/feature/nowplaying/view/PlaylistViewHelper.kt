package com.calravel.pma.feature.nowplaying.view

import com.nostra13.universalimageloader.core.DisplayImageOptions

object PlaylistViewHelper {
    private val options: DisplayImageOptions = DisplayImageOptions.Builder().cacheInMemory(true).build()

    /** Image options of the playlist thumbnails. */
    @JvmStatic
    fun getDisplayOptions(): DisplayImageOptions = options
}
