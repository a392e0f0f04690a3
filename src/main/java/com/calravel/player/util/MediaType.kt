/*
 * Guesses a stream's format from its address.
 */
package com.calravel.player.util

import android.net.Uri

enum class MediaType {
    M3U8, MP3, OTHER;

    companion object {
        /** By the path's extension, or a "type" query parameter (e.g. `?type=m3u8`). */
        @JvmStatic
        fun inferFrom(uri: Uri): MediaType {
            val path = uri.path.orEmpty().lowercase()
            // Opaque addresses such as mailto: have no query, and getQueryParameter throws on
            // them.
            val hint = if (uri.isHierarchical) uri.getQueryParameter("type")?.lowercase() else null
            return when {
                // Checked first, so an .mp3 path with ?type=m3u8 counts as M3U8.
                path.endsWith(".m3u8") || hint == "m3u8" -> M3U8
                path.endsWith(".mp3") || hint == "mp3" -> MP3
                else -> OTHER
            }
        }
    }
}
