package com.calravel.pma.feature.main.view.live

import android.util.Log
import com.calravel.pma.feature.main.data.LiveFeeds
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.URL

/** The feed items of one RSS station layout; kept by the list item so they outlive its holder. */
class RssGridState(private val station: Station, val layout: StationLayout) {
    var items: List<Segment> = emptyList()
        private set
    var loading = false
        private set
    /** Called on the main thread when a load ends. */
    var observer: (() -> Unit)? = null

    fun load() {
        val url = layout.feedUrl
        // A running load or a missing feed URL makes this a no-op, so repeated binds never fetch
        // twice.
        if (loading || url.isNullOrEmpty()) return
        loading = true
        // The subscription is not kept: the load runs to the end even when no holder is watching.
        Single.fromCallable { LiveFeeds.fetchNews(URL(url), layout, 0, null, station) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items = it; done() }, { Log.w(TAG, "Can't load $url", it); done() })
    }

    private fun done() {
        loading = false
        observer?.invoke()
    }

    companion object {
        private const val TAG = "RssGridState"
    }
}
