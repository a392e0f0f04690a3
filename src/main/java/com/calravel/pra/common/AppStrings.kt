package com.calravel.pra.common

import androidx.core.text.HtmlCompat

/**
 * Legacy mode separates block elements such as paragraphs with blank lines.
 */
object AppStrings {
    /** Text with simple HTML markup (entities, tags) turned into styled text. */
    @JvmStatic
    fun format(text: String): CharSequence = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
