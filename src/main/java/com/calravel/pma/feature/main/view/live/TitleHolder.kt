/*
 * Shows the header row placed before a station layout. Its colors come from the station's
 * configuration once, when the holder is built, and each bind sets the title text and a click
 * handler derived from StationLayoutTitleViewDataProvider.
 */
package com.calravel.pma.feature.main.view.live

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calravel.R
import com.calravel.commons.extension.androidx.core.requireViewByIdCompat
import com.calravel.pma._refactoring.Dependencies
import com.calravel.pma.core.navigation.performNavigation
import com.calravel.pma.feature.main.presenter.StationLayoutTitleViewDataProvider
import com.calravel.rbm.data.StationLayout

internal class TitleHolder(parent: ViewGroup, holderContext: HolderContext) :
    Holder(layoutId = R.layout.item_live_header, parent = parent) {

    private val textView: TextView = itemView.requireViewByIdCompat(R.id.title)

    init {
        val stationConfig = Dependencies.get().configurationProvider().getConfigurationForStation(
            holderContext.station.id
        )
        itemView.setBackgroundColor(stationConfig.stationLayoutHeaderBgColor)
        textView.setTextColor(stationConfig.stationLayoutHeaderTextColor)
    }

    /**
     * Rebinding replaces both text and listener; a null listener removes any listener left by a
     * previous item.
     */
    override fun update(item: ListItem<StationLayout>) {
        val data = StationLayoutTitleViewDataProvider(item.value)
        textView.apply {
            text = data.titleText
            setOnClickListener(data.titleOnClickListener)
        }
    }

    private val StationLayoutTitleViewDataProvider.ViewData.titleText: CharSequence?
        get() = if (hasMore) {
            title + " " + itemView.resources.getString(R.string.stationLayoutHeaderTitleFullContentText)
        } else {
            title
        }

    private val StationLayoutTitleViewDataProvider.ViewData.titleOnClickListener: View.OnClickListener?
        get() = if (onClickToken != null) {
            View.OnClickListener {
                val context = itemView.context
                StationLayoutTitleViewDataProvider.onClick(onClickToken, context::performNavigation)
            }
        } else {
            null
        }
}
