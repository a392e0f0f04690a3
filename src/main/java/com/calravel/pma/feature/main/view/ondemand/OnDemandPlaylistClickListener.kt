package com.calravel.pma.feature.main.view.ondemand

import android.view.View
import android.widget.AdapterView
import com.calravel.App
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Segment

/**
 * Plays the clicked segment with the shown segments that have audio as the playlist; the "play
 * entire show" row plays them from the first, a row without audio nothing. The list is read from
 * the adapter so that a search filter counts.
 */
class OnDemandPlaylistClickListener(
    private val program: Program,
    @Suppress("UNUSED_PARAMETER") segments: ArrayList<Segment>,
    private val playAllItem: String,
    @Suppress("UNUSED_PARAMETER") metrics: ProgramScreenMetricsBundle?
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val adapter = parent.adapter
        // The shown rows with audio, in display order, make up the playlist; the play-all String
        // row never does.
        val shown = (0 until adapter.count).map { adapter.getItem(it) }.filterIsInstance<Segment>().filter(Segment::hasAudio)
        val segment = when (val item = adapter.getItem(position)) {
            is Segment -> item.takeIf(Segment::hasAudio)
            // Matched by equality with the label; with nothing playable it yields null.
            playAllItem -> shown.firstOrNull()
            else -> null
        } ?: return
        val player = App.getAudioService()
        player.setSegments(shown, null)
        player.playOnDemand(segment, null, true)
        App.ctx().metrics().openSegment(segment, program.title)
    }
}
