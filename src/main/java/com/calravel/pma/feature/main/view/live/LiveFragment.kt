/*
 * Builds the Live screen for the model's current station. A station with a news-river live layout
 * gets a NewsRiverPageView; every other station gets a RecyclerView. onViewCreated then attaches
 * the adapter to that RecyclerView. In both cases it hands the station to the audio service.
 */
package com.calravel.pma.feature.main.view.live

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.pma.feature.main.view.NewsRiverPageView

/** The Live screen: the station layouts of the current station, or its news-river page when it has a news-river layout. */
class LiveFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val station = App.ctx().model().currentStation!!
        // currentStation must be set before this fragment is shown, since both methods assert it
        // non-null.
        return if (App.ctx().model().getLiveStationLayouts(station).any { it.isNewsRiver })
            NewsRiverPageView(inflater.context).apply { updateWith(station) }
        else RecyclerView(inflater.context).apply { layoutManager = StationLayoutLayoutManager(context) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (view is RecyclerView) {
            val adapter = StationLayoutAdapter(view.context, App.ctx().model().currentStation!!)
            view.adapter = adapter
            // The adapter observes the view lifecycle rather than the fragment's, so it follows
            // the view being destroyed and re-created.
            viewLifecycleOwner.lifecycle.addObserver(adapter)
        }
        App.getAudioService().setLiveDataAndSwitchIfPlayableAndLiveModeAndIdle(App.ctx().model().currentStation)
    }
}
