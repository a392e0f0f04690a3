package com.calravel.pma.feature.main.view.live

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App

/** The Live screen: the station layouts of the current station. */
class LiveFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { layoutManager = StationLayoutLayoutManager(context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = StationLayoutAdapter(view.context, App.ctx().model().currentStation!!)
        (view as RecyclerView).adapter = adapter
        viewLifecycleOwner.lifecycle.addObserver(adapter)
        App.getAudioService().setLiveDataAndSwitchIfPlayableAndLiveModeAndIdle(App.ctx().model().currentStation)
    }
}
