/*
 * Loads the news river screen for a station. The layouts that are not the river go to layouts at
 * once, and the first layout marked as the news river is fetched on an IO thread through
 * LiveFeeds. The fetched items, with the station's RSS-thumbnail ads inserted, go to segments as
 * Success, and their categories go to filter. The view reads segments through Result's chained
 * handlers.
 */
package com.calravel.pma.feature.main.presenter

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calravel.App
import com.calravel.R
import com.calravel.pma.feature.main.data.LiveFeeds
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.VisualAd
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.URL

/** The news river screen: the station's other layouts above, then the river feed with its categories. */
class NewsRiverPageViewModel : ViewModel() {
    val segments = MutableLiveData<Result>()
    val scrollPos: LiveData<Int> = MutableLiveData()
    val layouts = MutableLiveData<Pair<Station, List<StationLayout>>>()
    val filter = MutableLiveData<List<String>>()
    private var request: Disposable? = null

    fun loadScreen(station: Station) {
        val all = App.ctx().model().getLiveStationLayouts(station)
        layouts.value = station to all.filter { !it.isNewsRiver }
        val river = all.firstOrNull { it.isNewsRiver }
        val failure = Result.Failure(App.ctx().getString(R.string.news_not_available))
        // Without a river layout, the failure message is shown at once and no fetch starts.
        if (river == null) {
            segments.value = failure
            return
        }
        segments.value = Result.Running
        // Disposing the previous fetch keeps a slower, older response from overwriting the newer
        // results.
        request?.dispose()
        request = Single
            .fromCallable { LiveFeeds.fetchNews(URL(river.feedUrl), river, 0, null, station).map { it.toShortInfo() } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ infos ->
                segments.value = Result.Success(Segments(river, withAds(station, infos)))
                // Categories are taken from the feed items without ads, then trimmed, blanks
                // dropped, duplicates removed and sorted. [" News", "Sport", "news ", ""] gives
                // ["News", "Sport", "news"].
                filter.value = infos.flatMap { it.categories }.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
            }, {
                Log.w(TAG, "Can't load ${river.feedUrl}", it)
                segments.value = failure
            })
    }

    /** The station's RSSThumbnail visual ads, spread evenly among the river items. */
    private fun withAds(station: Station, infos: List<SegmentShortInfo>): List<SegmentShortInfo> {
        val ads = station.underwritings.flatMap { it.visualAds }.filter { it.style == VisualAd.STYLE_RSS_THUMBNAIL }
        return infos.toMutableList().apply {
            // The +k counts ads already inserted. With 10 items and 2 ads, the first goes to
            // 1*10/3+0 = 3 and the second to 2*10/3+1 = 7, leaving 3, 3 and 4 items around them.
            // With no items, the ads follow one another from index 0.
            ads.forEachIndexed { k, ad -> add((k + 1) * infos.size / (ads.size + 1) + k, ad.toSegmentShortInfo()) }
        }
    }

    override fun onCleared() {
        request?.dispose()
    }

    data class Segments(val stationLayout: StationLayout, val shortInfos: List<SegmentShortInfo>)

    /** State of the river load; each step runs its handler only in its own state. */
    sealed class Result {
        object Running : Result()
        class Failure(val message: String) : Result()
        class Success(val segments: Segments) : Result()

        /**
         * doForRunning always calls its handler, with true only while Running, so one handler can
         * both show and hide progress. doForRunning and doIfFailure return this so the calls chain
         * into doIfSuccess.
         */
        fun doForRunning(handler: (Boolean) -> Unit): Result = also { handler(this is Running) }

        fun doIfFailure(handler: (String) -> Unit): Result = also { if (this is Failure) handler(message) }

        fun doIfSuccess(handler: (Segments) -> Unit) {
            if (this is Success) handler(segments)
        }
    }

    companion object {
        private const val TAG = "NewsRiverPageViewModel"
    }
}
