/*
 * A list filter that keeps the segments with an exact category match. performFiltering builds the
 * subset, and publishResults copies it into a shared list and tells the adapter to refresh.
 * filteredSegments exposes that same mutable list, so the adapter always reads the current subset.
 */
package com.calravel.pma.feature.main.view

import android.widget.Filter
import androidx.recyclerview.widget.RecyclerView
import com.calravel.rbm.data.SegmentShortInfo

internal class SegmentCategoryFilter(private val adapter: RecyclerView.Adapter<*>, private val segments: List<SegmentShortInfo>) : Filter() {
    /**
     * Starts as a full copy, so every segment shows before the first filter run.
     */
    private val filteringResult = segments.toMutableList()
    val filteredSegments: List<SegmentShortInfo>
        get() = filteringResult

    override fun performFiltering(charSequence: CharSequence?): FilterResults {
        // Null or blank input becomes null, which means no filtering; for example, "  news "
        // becomes "news".
        val category = charSequence?.toString()?.trim()?.let {
            when {
                it.isNotEmpty() -> it
                else -> null
            }
        }
        return filterByCategory(segments, category).let {
            FilterResults().apply {
                values = it
                count = it.size
            }
        }
    }

    override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
        with(filteringResult) {
            clear()
            @Suppress("UNCHECKED_CAST")
            addAll(filterResults.values as List<SegmentShortInfo>)
        }
        adapter.notifyDataSetChanged()
    }

    private fun filterByCategory(list: List<SegmentShortInfo>, category: String?): List<SegmentShortInfo> =
        when {
            // Category names are trimmed on both sides, but the comparison is exact and
            // case-sensitive.
            category == null -> list
            else -> list.filter { it.categories.map { it.trim() }.contains(category) }
        }
}
