/*
 * A RecyclerView adapter whose rows come from its SegmentCategoryFilter rather than from the list
 * passed in. Item count and bindings follow the filter's filteredSegments. The adapter is its own
 * Filterable: a caller such as FilterView runs getFilter().filter(...) on the filter, which was
 * built with this adapter and the full segment list. Each bound row forwards its click to the
 * OnItemClickListener with that row's item.
 */
package com.calravel.pma.feature.main.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.calravel.R
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.rbm.data.StationLayoutDisplayStyle
import com.nostra13.universalimageloader.core.ImageLoader

/** News river rows (thumbnail, title, description), filtered by category. */
class NewsRiverItemAdapter(
    segments: List<SegmentShortInfo>,
    private val displayStyle: StationLayoutDisplayStyle,
    private val listener: OnItemClickListener,
    private val hideDescription: Boolean
) : RecyclerView.Adapter<NewsRiverItemAdapter.Row>(), Filterable {

    fun interface OnItemClickListener {
        fun onItemClick(item: SegmentShortInfo)
    }

    private val filter = SegmentCategoryFilter(this, segments)

    override fun getFilter(): Filter = filter

    /**
     * getItemCount and onBindViewHolder both read filteredSegments, so positions always index the
     * filtered list, never the list passed in.
     */
    override fun getItemCount(): Int = filter.filteredSegments.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news_river, parent, false)
        // removeView then addView makes the thumbnail the last child, after the text views. Other
        // sizes keep the layout's order.
        return Row(view).apply {
            // "RiverRight" styles put the picture after the text.
            if (displayStyle.size == StationLayoutDisplayStyle.RelativeSize.RIVER_RIGHT) {
                (view as ViewGroup).removeView(thumbnail)
                view.addView(thumbnail)
            }
        }
    }

    override fun onBindViewHolder(holder: Row, position: Int) {
        val item = filter.filteredSegments[position]
        holder.title.text = item.title
        val description = item.description
        // hideDescription hides every description; otherwise only a null or empty one hides its
        // row's line.
        holder.description.visibility = if (hideDescription || description.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Descriptions are read as HTML, so tags render as formatting. The text is set even when
        // hidden, as "" for null.
        holder.description.text = HtmlCompat.fromHtml(description ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT)
        holder.thumbnail.visibility = if (item.imageUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        ImageLoader.getInstance().displayImage(item.imageUrl, holder.thumbnail)
        // Rows are rebound when recycled, so the click reports the item currently bound to the
        // row.
        holder.itemView.setOnClickListener { listener.onItemClick(item) }
    }

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The row layout must hold these ids; a missing one throws when the row is created.
         */
        val thumbnail: ImageView = view.findViewById<ImageView>(R.id.thumbnail)!!
        val title: TextView = view.findViewById<TextView>(R.id.title)!!
        val description: TextView = view.findViewById<TextView>(R.id.description)!!
    }
}
