/*
 * The drawer's view. Fixed rows for the Live and Help screens go through the app router, and rows
 * added for the current station's programs start their details activity. A now-playing line
 * follows a LiveData shared by every instance. The player sets that line through the static update
 * methods, and each menu view observes it only for its own view lifecycle.
 */
package com.calravel.pma.feature.main.view

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.calravel.App
import com.calravel.R
import com.calravel.common.ktx.android.setDisplaying
import com.calravel.pma.feature.helpandsupport.view.HelpAndSupportFragment
import com.calravel.pma.feature.main.view.live.LiveFragment
import com.calravel.pma.feature.main.view.ondemand.ProgramDetailsActivity
import com.calravel.rbm.data.Segment

/** Drawer content: the app's screens and what is playing on demand. */
class MenuFragment : Fragment(R.layout.fragment_menu) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val router = App.ctx().navigation.router
        // The layout must contain these ids; a missing one throws when the view is created.
        view.findViewById<View>(R.id.menu_live)!!.setOnClickListener { router.navigate(LiveFragment::class.java) }
        view.findViewById<View>(R.id.menu_help_and_support)!!
            .setOnClickListener { router.navigate(HelpAndSupportFragment::class.java) }
        val nowPlayingView = view.findViewById<TextView>(R.id.menu_now_playing)!!
        // Observing with viewLifecycleOwner stops updates when the view is destroyed. A newly
        // created view receives the latest title at once.
        nowPlaying.observe(viewLifecycleOwner) { title ->
            nowPlayingView.text = title?.let { getString(R.string.menu_now_playing, it) }
            nowPlayingView.setDisplaying(title != null)
        }
        // The current station's programs, each opening its segments.
        App.ctx().model().currentStation?.programs?.forEach { program ->
            (view as ViewGroup).addView(TextView(view.context, null, 0, R.style.MenuRow).apply {
                text = program.title
                setOnClickListener { ProgramDetailsActivity.start(it.context, program, null) }
            })
        }
    }

    companion object {
        // Posted, so the player may update it from any thread.
        private val nowPlaying = MutableLiveData<String?>()

        /**
         * These calls are static, so they work with no menu on screen; the latest title waits for
         * the next view.
         */
        @JvmStatic
        fun updateNowPlayingOnDemand(segment: Segment) = nowPlaying.postValue(segment.title)

        @JvmStatic
        fun updateNowPlayingNone() = nowPlaying.postValue(null)
    }
}
