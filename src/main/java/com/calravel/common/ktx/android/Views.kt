package com.calravel.common.ktx.android

import android.view.View

/** Shows the view, or removes it from the layout (GONE). */
fun View.setDisplaying(displaying: Boolean) {
    // GONE takes no space in the layout, unlike INVISIBLE.
    visibility = if (displaying) View.VISIBLE else View.GONE
}
