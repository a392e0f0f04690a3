package com.calravel.pma.common.imageloader

import android.net.Uri

/** Addresses of images resized by the image server: the size, the share left for text below, and the anchor go as query parameters. */
object Resizer {
    enum class ImageJustify { TOP, BOTTOM, NONE }

    /** The url (or defaultUrl when url is empty) with the resize parameters; null when both are empty. */
    @JvmStatic
    fun getResizedImageUrl(
        width: Int, height: Int, textBelowPercentage: Int, justify: ImageJustify, url: String?, defaultUrl: String?
    ): String? {
        // An empty url counts as absent and falls back to defaultUrl; when both are null or empty,
        // nothing is parsed and null is returned.
        val source = url?.takeIf { it.isNotEmpty() } ?: defaultUrl?.takeIf { it.isNotEmpty() } ?: return null
        // Parameters are appended after any query the source already has. For example, 320, 180,
        // 20, TOP gives "...?w=320&h=180&tb=20&j=top".
        return Uri.parse(source).buildUpon()
            .appendQueryParameter("w", width.toString())
            .appendQueryParameter("h", height.toString())
            .appendQueryParameter("tb", textBelowPercentage.toString())
            .appendQueryParameter("j", justify.name.lowercase())
            .build().toString()
    }
}
