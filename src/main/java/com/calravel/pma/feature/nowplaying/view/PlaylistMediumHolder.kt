/*
 * Shows a live station's recent playlist as a nested list inside one row of an outer RecyclerView.
 * update refreshes it from PlaylistDatasource only for recipient 1, and only when the station's
 * most recent song is valid to show; otherwise the nested list is hidden. The nested adapter is
 * created once, and later refreshes replace its song list in place. Each song row joins its
 * metadata into one line, loads a thumbnail, and shows up to three link views that open their URL
 * through ACTION_VIEW.
 */
package com.calravel.pma.feature.nowplaying.view

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.calravel.R
import com.calravel.pma.feature.main.view.live.HolderContext
import com.calravel.pma.feature.main.view.live.ListItem
import com.calravel.pma.feature.nowplaying.data.PlaylistDatasource
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.nowplaying.entity.NowPlayingService
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout

/**
 * Marked non-recyclable in init, so the outer list never rebinds this holder to another row and
 * its nested adapter persists.
 */
class PlaylistMediumHolder(parent: ViewGroup,
                           holderContext: HolderContext
): PlaylistHolder(R.layout.item_live_playlist_medium, parent) {
    private val playlistView = itemView.findViewById<RecyclerView>(R.id.playlistRecyclerView)!!
    private val station: Station = holderContext.station

    init {
        setIsRecyclable(false)
        playlistView.visibility = View.VISIBLE
    }

    /**
     * The item argument is not read; playlistItems!! throws if the datasource returns null while
     * the song is valid.
     */
    override fun update(item: ListItem<StationLayout>?, recipient: Int) {
        if (recipient != 1)
            return

        val songInfo: SongInfo? = NowPlayingService.getMostRecentSongOrNull(station)
        val playlistItems = PlaylistDatasource.getPlaylistForPlaylist(station.id)

        if (PlaylistDatasource.isValidToShowInPlaylist(songInfo)) {
            val adapter = playlistView.adapter as PlaylistAdapter?
            if (adapter == null) {
                playlistView.adapter = PlaylistAdapter(LayoutInflater.from(itemView.context), playlistItems!!)
            } else {
                adapter.songs.clear()
                adapter.songs.addAll(playlistItems!!)
                adapter.notifyDataSetChanged()
            }
            checkIfAtTopOfScreen()
            playlistView.visibility = View.VISIBLE
        } else {
            playlistView.visibility = View.GONE
        }
    }

    private fun checkIfAtTopOfScreen() {
        // Returns early when the row is not attached to a RecyclerView; the cast to
        // LinearLayoutManager throws for any other layout manager.
        val recyclerView = itemView.parent as? RecyclerView ?: return

        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        // Example: first = 0, last = 3 and this row at position 2 scrolls the outer list to 0,
        // keeping its top in view after the row changes size.
        if (first == 0 && layoutPosition <= last) {
            recyclerView.scrollToPosition(0)
        }
    }

    /**
     * songs is mutable because update clears and refills it before notifyDataSetChanged.
     */
    class PlaylistAdapter(val inflater: LayoutInflater, val songs: MutableList<SongInfo>) : RecyclerView.Adapter<PlaylistAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = inflater.inflate(R.layout.item_playlist_med_view, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val songInfo = songs[position]
            holder.bind(songInfo)
        }

        override fun getItemCount(): Int = songs.size

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

            private val icon = itemView.findViewById<ImageView>(R.id.iconImageView)
            private val songTitle = itemView.findViewById<TextView>(R.id.songTitleTextView)
            private val itunes = itemView.findViewById<TextView>(R.id.itunesTextView)
            private val amazon = itemView.findViewById<TextView>(R.id.amazonTextView)
            private val arkiv = itemView.findViewById<TextView>(R.id.arkivTextView)

            init {
                itunes.setOnClickListener(this)
                amazon.setOnClickListener(this)
                arkiv.setOnClickListener(this)
            }

            fun bind(songInfo: SongInfo) {
                // Example: track "A", artist "B", track number "5", other fields empty gives "A,
                // B, Track no. 5"; a null or empty track number drops that part entirely.
                val text = listOfNotNull(
                    songInfo.trackName,
                    songInfo.artistName,
                    songInfo.collectionName,
                    concatIfAllNotEmpty("Track no. ", songInfo.trackNumber),
                    songInfo.composerName,
                    songInfo.conductor,
                    songInfo.ensembles
                ).filter { it.isNotEmpty() }
                .joinToString()
                songTitle.text = text

                ImageLoader.getInstance().displayImage(songInfo.thumbnailUrl, icon, PlaylistViewHelper.getDisplayOptions())

                setTagOrGone(itunes, songInfo.itunesUrl)
                setTagOrGone(amazon, songInfo.amazonUrl)
                setTagOrGone(arkiv, songInfo.arkivUrl)
            }

            /**
             * The tag is stored even when empty, but the view is then GONE, so onClick only ever
             * parses non-empty URLs.
             */
            private fun setTagOrGone(view: View, tag: CharSequence) {
                view.tag = tag
                if (tag.length > 0) view.visibility = View.VISIBLE
                else view.visibility = View.GONE
            }

            /**
             * Opens the tagged URL in any activity that handles ACTION_VIEW; startActivity throws
             * ActivityNotFoundException if none does.
             */
            override fun onClick(v: View) {
                val uri = Uri.parse(v.tag as String)
                val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                v.context.startActivity(browserIntent)
            }

            companion object {
                /** Concatenates all strings, or returns null if any of them is null or empty. */
                @JvmStatic
                fun concatIfAllNotEmpty(vararg strings: String?): String? {
                    // The non-local return leaves the whole function on the first null or empty
                    // string. For example, ("Track no. ", null) gives null, while ("Track no. ",
                    // "3") gives "Track no. 3".
                    return strings.fold(StringBuilder()) { sb, s ->
                        if (s.isNullOrEmpty()) return null
                        sb.append(s)
                    }.toString()
                }
            }
        }
    }

    companion object {
        private const val TAG = "PlaylistMediumHolder"
    }
}
