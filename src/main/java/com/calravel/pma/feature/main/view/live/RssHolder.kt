/*
 * Shows one RSS station layout as a horizontal strip of cells. The strip reads its cells from an
 * RssGridState that the ListItem carries in extra. update switches the holder to a new state,
 * moving the observer so only this holder refreshes on load. The cell adapter reads items and the
 * display style from that state on every call, so state must be set before the strip asks for
 * cells.
 */
package com.calravel.pma.feature.main.view.live

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calravel.R
import com.calravel.commons.android.util.Ui
import com.calravel.model.StationLayouts
import com.calravel.pma.core.navigation.handleSegmentClick
import com.calravel.rbm.data.StationLayout
import com.nostra13.universalimageloader.core.ImageLoader

/** A horizontal row of the feed items of an RSS station layout: thumbnail and title. */
internal class RssHolder(parent: ViewGroup) : Holder(R.layout.item_live_rss, parent) {
    /**
     * Owned by the list item, not the holder; the holder only observes it while bound.
     */
    private var state: RssGridState? = null
    private val cells = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = state?.items?.size ?: 0

        // cells are made for the display style of their layout
        override fun getItemViewType(position: Int): Int = state!!.layout.displayStyle.value?.hashCode() ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val cell = LayoutInflater.from(parent.context).inflate(R.layout.item_live_rss_cell, parent, false)
            // The image takes the size that StationLayouts requests for the style; FitWidth spans the row.
            with(StationLayouts) {
                val style = state!!.layout.displayStyle
                // With imageWidth 120, the cell becomes 120 dp wide and the thumbnail gets
                // imageHeight dp. FitWidth uses MATCH_PARENT (-1), which is negative and so is
                // assigned unconverted. A width of 0 keeps the XML sizes.
                val width = if (style.isFitWidth) ViewGroup.LayoutParams.MATCH_PARENT else style.imageWidth
                if (width != 0) {
                    cell.layoutParams.width = if (width > 0) Ui.dp2px(parent.context, width.toFloat()) else width
                    cell.findViewById<View>(R.id.thumbnail)!!.layoutParams.height = Ui.dp2px(parent.context, style.imageHeight.toFloat())
                }
            }
            return object : RecyclerView.ViewHolder(cell) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val layout = state!!.layout
            val segment = state!!.items[position]
            val view = holder.itemView
            view.findViewById<TextView>(R.id.title)!!.text = segment.title
            // the feed reader resolved the layout's thumbnail
            ImageLoader.getInstance().displayImage(segment.imageUrl, view.findViewById<ImageView>(R.id.thumbnail))
            // Clicks route through the shared navigation handler with the strip's layout, so it
            // picks the screen for that segment.
            view.setOnClickListener { handleSegmentClick(it.context, layout, segment.toShortInfo()) }
        }
    }

    init {
        (itemView as RecyclerView).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = cells
        }
    }

    override fun update(item: ListItem<StationLayout>) {
        // Unhooks the previous state so its later load no longer refreshes this reused holder.
        state?.observer = null
        val newState = item.extra as RssGridState
        state = newState
        newState.observer = { cells.notifyDataSetChanged() }
        cells.notifyDataSetChanged()
        // Loads only an empty state; RssGridState.load also skips a load already running or a
        // layout without a feed URL.
        if (newState.items.isEmpty()) newState.load()
    }

    override fun onViewRecycled() {
        // A recycled holder stops listening, but its state keeps loading and keeps its items for
        // the next bind.
        state?.observer = null
    }
}
