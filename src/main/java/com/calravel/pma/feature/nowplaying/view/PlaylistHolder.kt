package com.calravel.pma.feature.nowplaying.view

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.lifecycle.Observer
import com.calravel.App
import com.calravel.pma.feature.main.view.live.Holder
import com.calravel.pma.feature.main.view.live.ListItem
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.rbm.data.StationLayout

/** A live-screen item showing the station's playlist; refreshed while shown as songs change. */
abstract class PlaylistHolder(@LayoutRes layoutId: Int, parent: ViewGroup) : Holder(layoutId, parent) {
    private var item: ListItem<StationLayout>? = null
    private val onSongChanged = Observer<SongInfo?> { update(item, 1) }

    override fun update(item: ListItem<StationLayout>) {
        this.item = item
        update(item, 1)
    }

    override fun onStart() {
        App.ctx().nowPlaying().currentSong.observeForever(onSongChanged)
    }

    override fun onStop() {
        App.ctx().nowPlaying().currentSong.removeObserver(onSongChanged)
    }
}
