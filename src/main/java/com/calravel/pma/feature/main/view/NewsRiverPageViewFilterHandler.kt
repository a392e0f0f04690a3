package com.calravel.pma.feature.main.view

import androidx.lifecycle.Observer

/** Hands the news river's categories to its filter view. */
class NewsRiverPageViewFilterHandler(private val filterView: FilterView) : Observer<List<String>> {
    /**
     * Each list replaces the categories the filter view showed before.
     */
    override fun onChanged(categories: List<String>) {
        filterView.setCategories(categories)
    }
}
