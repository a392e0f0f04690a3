package com.calravel.pma.feature.main.logic

import com.calravel.rbm.data.StationLayout

/**
 * Playlist and Html layouts never qualify, nor do layouts without a feed url.
 */
object ClickFeedTitleToShowMoreUseCase {
    /** A feed layout flagged "show more" offers its whole feed behind its title. */
    @JvmStatic
    fun getHasMoreToShow(layout: StationLayout): Boolean =
        layout.layoutType != "Playlist" && layout.layoutType != "Html" && !layout.feedUrl.isNullOrEmpty() && layout.isShowMore
}
