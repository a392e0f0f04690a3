/*
 * Maps station layouts to holder kinds and creates the holders for each kind. ListItem packs the
 * ordinal into its low 8 bits, so reordering constants changes view types.
 */
package com.calravel.pma.feature.main.view.live

import android.view.ViewGroup
import com.calravel.pma.feature.nowplaying.view.PlaylistMediumHolder
import com.calravel.rbm.data.StationLayout

/** One constant per kind of station layout content; the ordinal is the (unpacked) view type. */
enum class ViewType(private val factory: (ViewGroup, HolderContext) -> Holder) {
    TITLE(::TitleHolder),
    RSS({ parent, _ -> RssHolder(parent) }),
    PLAYLIST(::PlaylistMediumHolder),
    HTML({ parent, _ -> HtmlHolder(parent) });

    fun createHolder(parent: ViewGroup, holderContext: HolderContext): Holder = factory(parent, holderContext)

    companion object {
        // Only the exact "Playlist" and "Html" strings are special; any other type, null included,
        // is treated as RSS. TITLE is never returned.
        fun of(layout: StationLayout): ViewType = when (layout.layoutType) {
            "Playlist" -> PLAYLIST
            "Html" -> HTML
            else -> RSS
        }
    }
}
