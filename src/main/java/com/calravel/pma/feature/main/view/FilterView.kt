/*
 * A LinearLayout holding one Spinner whose entries are "All" followed by the given categories.
 * Every selection change sends a filter string to the attached Filterable. setCategories replaces
 * the list whenever called, and setupListenersForFilterable applies the current selection as soon
 * as a Filterable is attached.
 */
package com.calravel.pma.feature.main.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.Spinner
import com.calravel.R

/** Category picker above the news river: "All" plus the feed's categories. Hidden without categories. */
class FilterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val spinner = Spinner(context)
    private var filterable: Filterable? = null

    init {
        addView(spinner)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) = applyFilter()
            override fun onNothingSelected(parent: AdapterView<*>) = applyFilter()
        }
        // Starts hidden, with only "All", until categories arrive.
        setCategories(emptyList())
    }

    fun setupListenersForFilterable(filterable: Filterable) {
        this.filterable = filterable
        applyFilter()
    }

    fun setCategories(categories: List<String>) {
        // Each call builds a fresh adapter, so the new categories replace earlier ones rather than
        // adding to them.
        spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, listOf(context.getString(R.string.filter_all)) + categories)
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        visibility = if (categories.isEmpty()) GONE else VISIBLE
    }

    /** The first entry ("All") filters with "", which shows every item. */
    private fun applyFilter() {
        val position = spinner.selectedItemPosition
        // With categories ["Local", "Sport"], position 2 filters with "Sport". No selection gives
        // position -1 and so "" as well. Nothing is filtered until a Filterable is attached.
        filterable?.filter?.filter(if (position > 0) spinner.selectedItem as String else "")
    }
}
