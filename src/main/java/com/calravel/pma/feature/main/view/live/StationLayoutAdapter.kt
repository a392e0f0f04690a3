/*
 * Adapts a station's live layouts into list rows, either for a RecyclerView or as plain child
 * views added to any ViewGroup. Each layout yields an optional title row followed by one content
 * row whose view type comes from ViewType.of, and RSS rows also carry an RssGridState. Holders
 * attached to a window, or created by populateAtopOf, are kept in attachedHolders so that
 * lifecycle ON_RESUME and ON_PAUSE events can start and stop them together. Those events only
 * arrive if the owner registers the adapter as a lifecycle observer.
 */
package com.calravel.pma.feature.main.view.live

import android.content.Context
import android.util.SparseIntArray
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.pma.feature.main.presenter.StationLayoutTitleViewDataProvider
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout
import java.util.LinkedList

class StationLayoutAdapter @JvmOverloads constructor(
    context: Context,
    station: Station,
    layouts: List<StationLayout> = App.ctx()!!.model().getLiveStationLayouts(station)
) : RecyclerView.Adapter<Holder>(), LifecycleEventObserver {
    /**
     * Holders currently started. Entries are added on window attach or by createViews, and removed
     * on detach or by clearListOfAttachedHolders.
     */
    private val attachedHolders: MutableList<Holder> = LinkedList()
    /**
     * One shared context handed to every holder this adapter creates.
     */
    private val holderContext: HolderContext = HolderContext(station)
    /**
     * Built once at construction and never rebuilt, so later changes to the station's layouts are
     * not reflected here.
     */
    private val items: List<ListItem<StationLayout>> = createItems(station, layouts, UniqueIntSeqGen())

    private fun getItem(position: Int): ListItem<StationLayout> {
        return items[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // The packed value from getItemViewType is turned back into a ViewType ordinal before
        // indexing values().
        val unpackedViewType = ListItem.unpackType(viewType)
        return ViewType.values()[unpackedViewType].createHolder(parent, holderContext)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.update(getItem(position))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).viewType
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    }

    override fun onViewRecycled(holder: Holder) {
        holder.onViewRecycled()
    }

    /**
     * A holder is started on attach and stopped on detach, so holders run only while on screen and
     * the tracked list mirrors what is attached.
     */
    override fun onViewAttachedToWindow(holder: Holder) {
        holder.onStart()
        attachedHolders.add(holder)
    }

    override fun onViewDetachedFromWindow(holder: Holder) {
        holder.onStop()
        attachedHolders.remove(holder)
    }

    /**
     * Repeats start or stop for every tracked holder when the observed lifecycle resumes or
     * pauses; all other events are ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                attachedHolders.forEach { it.onStart() }
            }

            Lifecycle.Event.ON_PAUSE -> {
                attachedHolders.forEach { it.onStop() }
            }

            else -> {}
        }
    }

    /**
     * Only drops the references; the holders are not stopped here.
     */
    fun clearListOfAttachedHolders() {
        attachedHolders.clear()
    }

    /**
     * @param root to add views in.
     * @param tag to set for subviews.
     */
    fun populateAtopOf(root: ViewGroup, tag: Any?) {
        // Views are inserted at index 0 in reverse order, so they end up in item order ahead of
        // the existing children: for items A, B, C, adding C, then B, then A gives A, B, C,
        // followed by the old children.
        for (child in createViews(root).asReversed()) {
            child.tag = tag
            root.addView(child, 0)
        }
    }

    private fun createViews(parent: ViewGroup): List<View> {
        return buildList {
            // Creates and binds one holder per item through the adapter's own createViewHolder and
            // bindViewHolder, without a RecyclerView. Nothing is recycled and
            // onViewAttachedToWindow is not called, so each holder is tracked directly and
            // lifecycle events still reach it.
            for (position in 0 until itemCount) {
                val viewType = getItemViewType(position)
                val holder = createViewHolder(parent, viewType)
                attachedHolders.add(holder)
                bindViewHolder(holder, position)
                add(holder.itemView)
            }
        }
    }

    companion object {
        private const val TAG: String = "StationLayoutAdapter"

        private fun createItems(
            station: Station, layouts: List<StationLayout>, uniqueIdGen: UniqueIntSeqGen
        ): List<ListItem<StationLayout>> {
            // Each layout produces at most two items, so the capacity is twice the layout count.
            return buildList(layouts.size shl 1) {
                for (layout in layouts) {
                    // The title row, when shown, comes before the layout's content row and wraps
                    // the same StationLayout.
                    if (StationLayoutTitleViewDataProvider.isEligibleToBeShown(layout)) {
                        add(ListItem(layout, ViewType.TITLE.ordinal))
                    }
                    val type = ViewType.of(layout)
                    // Content rows also take a number from uniqueIdGen for their type. RSS rows
                    // get per-station grid state in extra.
                    add(ListItem(layout, type.ordinal, uniqueIdGen.next(type)).also { li ->
                        when (type) {
                            ViewType.RSS -> li.extra = RssGridState(station, layout)
                            else -> {}
                        }
                    })
                }
            }
        }
    }

    /** Hands out increasing ids per enum ordinal; ordinals not registered up front always get [INITIAL]. */
    private class UniqueIntSeqGen(vararg enums: Enum<*>) {
        private val mSeqs: SparseIntArray = SparseIntArray(enums.size)

        init {
            for (en in enums) {
                mSeqs.put(en.ordinal, INITIAL)
            }
        }

        fun next(en: Enum<*>): Int {
            return next(en.ordinal)
        }

        /**
         * Returns the stored value and then increments it, so a registered ordinal yields 0, 1, 2
         * on successive calls. An unregistered one is never stored and yields 0 every time.
         */
        fun next(num: Int): Int {
            val current = mSeqs.get(num, NOT_SPECIFIED)
            if (current == NOT_SPECIFIED) {
                return INITIAL
            }
            mSeqs.put(num, current + 1)
            return current
        }

        companion object {
            private const val INITIAL = 0
            private const val NOT_SPECIFIED = -1
        }
    }
}
