package com.calravel.pma.feature.nowplaying.view

import com.calravel.R
import com.nostra13.universalimageloader.core.DisplayImageOptions

object PlaylistViewHelper {
    private val options: DisplayImageOptions = DisplayImageOptions.Builder().cacheInMemory(true)
        .showImageOnLoading(R.drawable.placeholder_image)
        .showImageForEmptyUri(R.drawable.placeholder_image)
        .showImageOnFail(R.drawable.placeholder_image).build()

    /** Image options of the playlist thumbnails. */
    @JvmStatic
    fun getDisplayOptions(): DisplayImageOptions = options
}
