/*
 * Lists the topics CloudMessaging offers, one switch each, in a scrolling vertical column under a
 * title. Each switch starts at the current subscription state, and toggling it subscribes or
 * unsubscribes that topic straight away. The view is built once per onCreateView, so a topic list
 * that changes later shows only after recreation.
 */
package com.calravel.pma.feature.messaging.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.calravel.R
import com.calravel.messaging.CloudMessaging
import com.calravel.pma.feature.helpandsupport.view.titleView
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The push topics the station offers, each with a switch that subscribes to it. */
@AndroidEntryPoint(Fragment::class)
class TopicListFragment : Hilt_TopicListFragment() {

    @Inject
    lateinit var cloudMessaging: CloudMessaging

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val topics = cloudMessaging.offeredTopics
        // An empty topic list still gets a title, using the "none" string instead of the heading.
        list.addView(titleView(inflater, list, if (topics.isEmpty()) R.string.topics_none else R.string.topics_title))
        // 16 dp converted to pixels, for example 32 px at density 2.
        val padding = (16 * resources.displayMetrics.density).toInt()
        for (topic in topics) {
            list.addView(Switch(context).apply {
                text = topic
                setPadding(padding, padding, padding, padding)
                // Set before the listener is attached, so setting the initial state does not call
                // subscribe.
                isChecked = cloudMessaging.isSubscribed(topic)
                setOnCheckedChangeListener { _, checked ->
                    if (checked) cloudMessaging.subscribe(topic) else cloudMessaging.unsubscribe(topic)
                }
            })
        }
        return ScrollView(context).apply { addView(list) }
    }
}
