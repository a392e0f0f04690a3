/*
 * Lays out the live station list vertically and gives an HTML layout row, meaning a WebView whose
 * height is MATCH_PARENT, an exact height. That height is a fixed minimum, stretched to take up
 * the leftover space when the rows before it, the row itself and all rows after it fit within the
 * list height. Measured sizes of rows are cached by layout position, so heights of rows above can
 * be summed and measures outside a layout pass can be replayed. The recycler and state are held
 * only during onLayoutChildren, and measureChildWithMargins uses their presence to tell a
 * layout-pass measure from a later one.
 */
package com.calravel.pma.feature.main.view.live

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calravel.commons.android.util.Ui

/**
 * Layout manager for the station layouts list.
 *
 * Takes into account the scrolled-away list items and their height when measuring.
 * This allows you to correctly display the station layouts contained in the item after them.
 */
class StationLayoutLayoutManager(context: Context) : LinearLayoutManager(context) {

    private var recycler: RecyclerView.Recycler? = null
    private var state: RecyclerView.State? = null
    private val measuredSizeSpecCache: MutableMap<Int, MeasuredSize> = mutableMapOf()
    private val cacheObjectDecorInsets = Rect()

    /**
     * Recycler and state are exposed only for the duration of super's layout pass and cleared
     * afterwards, so measureChildWithMargins sees them non-null only during that pass.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        this.recycler = recycler
        this.state = state
        super.onLayoutChildren(recycler, state)
        this.recycler = null
        this.state = null
    }

    override fun measureChildWithMargins(child: View, widthUsed: Int, heightUsed: Int) {
        val recycler = recycler
        val state = state
        val layoutPosition: Int = child.recyclerViewLayoutParams.viewLayoutPosition
        // An HTML layout row is recognised by being a WebView that asks for MATCH_PARENT height.
        val htmlStationLayout = child is WebView && child.layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT
        // Inside a layout pass every row is measured and its result cached. Outside one, HTML rows
        // re-measure from their cached values and are left untouched if none exist, while other
        // rows are measured normally and cached.
        if (recycler != null && state != null) {
            if (htmlStationLayout) {
                measureHtmlStationLayoutWithMargin(child, widthUsed, heightUsed, state, recycler)
            } else {
                super.measureChildWithMargins(child, widthUsed, heightUsed)
            }
            measuredSizeSpecCache[layoutPosition] = measuredSize(child)
        } else if (htmlStationLayout) {
            // "Secondary" measure. RecyclerView.Recycler isn't available at this point, use cache
            measuredSizeSpecCache[layoutPosition]?.also { spec ->
                child.measure(spec.widthSpec.value, spec.heightSpec.value)
            }
        } else {
            super.measureChildWithMargins(child, widthUsed, heightUsed)
            measuredSizeSpecCache[layoutPosition] = measuredSize(child)
        }
    }

    @SuppressLint("WrongConstant")
    private fun measureHtmlStationLayoutWithMargin(
        child: View,
        parentWidthUsed: Int,
        parentHeightUsed: Int,
        state: RecyclerView.State,
        recycler: RecyclerView.Recycler
    ) {
        val decorInsets = getItemDecorInsetsForChild(child)
        val lp = child.recyclerViewLayoutParams

        // horizontal
        val horizontalInsets = (paddingLeft + paddingRight
                + lp.leftMargin + lp.rightMargin
                + decorInsets.left + decorInsets.right)
        // Width follows the normal RecyclerView rules after subtracting padding, margins and
        // decoration insets.
        val widthSpec = LinearLayoutManager.getChildMeasureSpec(
            width,
            widthMode,
            parentWidthUsed + horizontalInsets,
            lp.width,
            canScrollHorizontally()
        )

        // vertical
        val position = lp.viewLayoutPosition
        // - sum up sizes of subviews before
        val topHeight = (0 until position).fold(0) { topHeight, pos ->
            topHeight + (measuredSizeSpecCache[pos]?.heightSpec?.size ?: 0)
        }
        // topHeight sums the cached heights of all earlier positions, counting uncached ones as 0.
        // The row starts at its minimum height and is stretched only when the whole list fits.
        var desiredHeight = getHtmlMinHeight(child)
        run top@{
            var totalHeight = topHeight + desiredHeight
            // If the rows above plus the minimum already reach the list height, the minimum is
            // kept.
            if (totalHeight >= height) return@top
            // - add sizes of subviews after
            val lastViewIndex = state.itemCount - 1
            var unableToFit = totalHeight > height
            forEachPos@ for (pos in position + 1..lastViewIndex) {
                if (unableToFit) break@forEachPos
                // Later rows without a cached size are fetched from the recycler, measured here
                // with the parent's used space and cached, so the sum covers the whole remaining
                // list.
                val sizeSpec: MeasuredSize = measuredSizeSpecCache[pos] ?: run {
                    val adapterView = recycler.getViewForPosition(pos)
                    super.measureChildWithMargins(adapterView, parentWidthUsed, parentHeightUsed)
                    measuredSize(adapterView)
                }.also {
                    measuredSizeSpecCache[pos] = it
                }
                totalHeight += sizeSpec.heightSpec.size
                unableToFit = totalHeight > height
            }
            // Stretching happens only when every later row fits. For example, with a list height
            // of 1000, 300 above, a 124 px minimum and 200 + 100 below, totalHeight is 724 and the
            // row is measured at 124 + 276 = 400.
            if (unableToFit) return@top
            // expand HTML layout to fill the rest of the screen
            desiredHeight += height - totalHeight
        }
        // EXACTLY forces the WebView to take the computed height instead of matching the parent.
        val heightSpec = MeasuredSpec(
            View.MeasureSpec.makeMeasureSpec(desiredHeight, View.MeasureSpec.EXACTLY)
        )
        child.measure(widthSpec, heightSpec.value)
    }

    /**
     * Returns a shared Rect that the next call overwrites, so callers must read it before
     * measuring another child.
     */
    private fun getItemDecorInsetsForChild(child: View): Rect {
        calculateItemDecorationsForChild(child, cacheObjectDecorInsets)
        return cacheObjectDecorInsets
    }

    data class MeasuredSize(val widthSpec: MeasuredSpec, val heightSpec: MeasuredSpec)

    /**
     * Keeps the measured dimensions together with their state bits, as reported by the view after
     * its last measure.
     */
    private fun measuredSize(view: View): MeasuredSize = MeasuredSize(
        MeasuredSpec(view.measuredWidthAndState),
        MeasuredSpec(view.measuredHeightAndState)
    )

    /** Measured dimension with its state bits, as returned by `getMeasuredWidthAndState()`. */
    @JvmInline
    value class MeasuredSpec(val value: Int) {
        /**
         * size strips the state bits, leaving the pixel dimension that the height sums use.
         */
        val size: Int get() = value and View.MEASURED_SIZE_MASK
        val state: Int get() = value and View.MEASURED_STATE_MASK
    }

    companion object {
        private const val TAG = "SlLayoutManager"
        private const val HTML_STATION_LAYOUT_MIN_HEIGHT_DP = 124.0f

        /**
         * Minimum height of an HTML layout row, from HTML_STATION_LAYOUT_MIN_HEIGHT_DP passed
         * through Ui.dp2px with the view's context.
         */
        internal fun getHtmlMinHeight(view: View): Int {
            return Ui.dp2px(view.context, HTML_STATION_LAYOUT_MIN_HEIGHT_DP)
        }

        /**
         * [ViewGroup.LayoutParams] of [RecyclerView.ViewHolder]'s itemView.
         */
        internal val View.recyclerViewLayoutParams: RecyclerView.LayoutParams
            get() = layoutParams as RecyclerView.LayoutParams
    }
}
