package com.calravel.pma.feature.main.view.live

import android.webkit.WebView
import android.view.ViewGroup
import com.calravel.App
import com.calravel.R
import com.calravel.rbm.data.StationLayout

/**
 * An HTML station layout: a WebView whose height is MATCH_PARENT, which StationLayoutLayoutManager
 * stretches over the space the other rows leave.
 */
internal class HtmlHolder(parent: ViewGroup) : Holder(R.layout.item_live_html, parent) {
    /**
     * Relative links resolve against the app's base URL; null content loads an empty page.
     */
    override fun update(item: ListItem<StationLayout>) {
        (itemView as WebView).loadDataWithBaseURL(
            App.getSettings().baseUrl, item.value.content ?: "", "text/html", "utf-8", null
        )
    }
}
