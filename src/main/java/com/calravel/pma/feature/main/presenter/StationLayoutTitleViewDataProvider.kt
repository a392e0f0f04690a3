/*
 * Builds the title-row data for a station layout and turns a click on that row into navigation to
 * the segment details screen. isEligibleToBeShown filters layouts, invoke produces the title, the
 * more flag and a click token, and onClick unwraps the token into a Segment built from the layout.
 * Callers hold the token only as the opaque ViewToken interface.
 */
package com.calravel.pma.feature.main.presenter

import com.calravel.pma.core.navigation.NavigationRequest
import com.calravel.pma.core.navigation.NavigationRequests
import com.calravel.pma.feature.main.interactor.DisplayFeatureResolver
import com.calravel.pma.feature.main.logic.ClickFeedTitleToShowMoreUseCase
import com.calravel.pma.feature.main.view.SegmentDetailsActivity
import com.calravel.rbm.data.DisplayMethod
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.StationLayout

object StationLayoutTitleViewDataProvider {

    /**
     * Private, so only invoke creates tokens. onClick casts to this class, so a ViewToken made
     * anywhere else throws ClassCastException.
     */
    private class ViewTokenImpl(val stationLayout: StationLayout) : ViewToken
    interface ViewToken

    data class ViewData(
        val title: String,
        val hasMore: Boolean,
        val onClickToken: ViewToken?
    )

    /**
     * Excludes layouts whose type is "Favorite" and layouts with a null or blank header title.
     */
    fun isEligibleToBeShown(stationLayout: StationLayout): Boolean {
        return stationLayout.layoutType != "Favorite"
            && !stationLayout.headerTitle.isNullOrBlank()
    }

    operator fun invoke(stationLayout: StationLayout): ViewData {
        val hasMoreToShow = ClickFeedTitleToShowMoreUseCase.getHasMoreToShow(stationLayout)
        // A null headerTitle becomes an empty title. A token is attached only when there is more
        // to show, so rows without more have no click target.
        return ViewData(
            stationLayout.headerTitle ?: "",
            hasMoreToShow,
            if (hasMoreToShow) ViewTokenImpl(stationLayout) else null
        )
    }

    fun onClick(viewToken: ViewToken, navigation: (NavigationRequest) -> Unit) {
        val stationLayout = (viewToken as ViewTokenImpl).stationLayout

        // displayMethod is assigned after both resolver calls, so the segment always ends up as
        // IN_NEWS_RIVER_LINK. SegmentDetailsActivityViewModel then shows it as RssFeed, using the
        // layout's feed URL, and ignores player segment changes.
        val segment = Segment().apply {
            title = stationLayout.headerTitle ?: ""
            SegmentDetailsActivity.resolveDisplayStyle(this, stationLayout)
            DisplayFeatureResolver.resolveDisplayFeatures(this, stationLayout)
            displayMethod = DisplayMethod.IN_NEWS_RIVER_LINK
            url = stationLayout.feedUrl
        }
        val request = NavigationRequests.intent(SegmentDetailsActivity.Arguments(segment).toIntent())
        navigation.invoke(request)
    }

}
