/*
 * Adapts a program's segment list to a ListView and filters it by title. items holds the full list
 * and shown holds the current filter result. getCount, getItem and getView all read shown, so
 * click handlers see the filtered rows.
 */
package com.calravel.pma.feature.main.view.ondemand

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.calravel.R
import com.calravel.rbm.data.Segment
import java.text.DateFormat

/**
 * Rows of a program's segments: title, air date and duration. A String item is the
 * "play entire show" row. Filtering by title keeps that row.
 */
class ProgramSegmentAdapter(private val context: Context, private val items: List<*>) : BaseAdapter(), Filterable {
    /**
     * Starts as the full list and is replaced only by publishResults.
     */
    private var shown: List<*> = items

    override fun getCount(): Int = shown.size

    override fun getItem(position: Int): Any? = shown[position]

    /**
     * Ids are positions within the filtered list, so the same segment can get another id after
     * filtering.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_program_segment, parent, false)
        val title = view.findViewById<TextView>(R.id.title)!!
        val details = view.findViewById<TextView>(R.id.details)!!
        val item = shown[position]
        if (item is Segment) {
            title.text = item.title
            // Joins the parts with two spaces: an air date plus originalLength 3725 gives the date
            // followed by "1:02:05". Missing parts are dropped, and a zero length shows no
            // duration.
            details.text = listOfNotNull(
                item.airDate?.let { DateFormat.getDateInstance().format(it) },
                if (item.originalLength > 0) DateUtils.formatElapsedTime(item.originalLength.toLong()) else null
            ).joinToString("  ")
            details.visibility = View.VISIBLE
        } else {
            title.text = item.toString()
            details.visibility = View.GONE
        }
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(text: CharSequence?): FilterResults = FilterResults().apply {
            val query = text?.trim() ?: ""
            // Non-Segment items always pass, and an empty or blank query keeps everything; the
            // match ignores case, and a null title never matches.
            values = items.filter { it !is Segment || query.isEmpty() || it.title?.contains(query, ignoreCase = true) == true }
        }

        override fun publishResults(text: CharSequence?, results: FilterResults) {
            // Runs on the main thread after performFiltering, swapping the rows and redrawing the
            // list.
            shown = results.values as List<*>
            notifyDataSetChanged()
        }
    }
}
