package com.calravel.pma.feature.main.view.live

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.calravel.rbm.data.StationLayout

/** Base of the station layout rows; StationLayoutAdapter forwards binding and lifecycle to it. */
abstract class Holder(@LayoutRes layoutId: Int, parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
) {
    /**
     * Full bind; it may hand an already used holder a different item.
     */
    abstract fun update(item: ListItem<StationLayout>)

    /** Partial update; [recipient] tells which part of the holder should refresh. */
    open fun update(item: ListItem<StationLayout>?, recipient: Int) {}

    /**
     * Paired with onStop; the adapter calls both as its lifecycle moves.
     */
    open fun onStart() {}

    open fun onStop() {}

    /**
     * Drop whatever update attached to shared state before the holder is reused.
     */
    open fun onViewRecycled() {}
}
