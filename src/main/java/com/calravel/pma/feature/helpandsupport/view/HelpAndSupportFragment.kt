/*
 * Builds the help-and-support screen in code as a vertical list with one title row per subscreen.
 * It also defines titleView, which the plain subscreen fragments use for their whole view.
 * Clicking a row asks the app's router to show that fragment class, and the navigator in charge
 * then replaces the main content.
 */
package com.calravel.pma.feature.helpandsupport.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.calravel.App
import com.calravel.R
import com.calravel.pma.feature.favorites.view.FavoriteSettingFragment
import com.calravel.pma.feature.main.view.AccountSettingsFragment
import com.calravel.pma.feature.messaging.view.TopicListFragment

/** Lists the subscreens (MainActivity.NavigationIssue); a row opens its screen. */
class HelpAndSupportFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        // Rows appear in the order of subscreens; each Pair holds a fragment class and the string
        // resource of its title.
        for ((screen, title) in subscreens) {
            // titleView inflates against list but does not attach to it, so addView is what puts
            // the row into the list.
            list.addView(titleView(inflater, list, title).apply {
                setOnClickListener { App.ctx().navigation.router.navigate(screen) }
            })
        }
        return list
    }

    private val subscreens = listOf<Pair<Class<out Fragment>, Int>>(
        FavoriteSettingFragment::class.java to R.string.favorites_title,
        TopicListFragment::class.java to R.string.topics_title,
        AccountSettingsFragment::class.java to R.string.account_settings_title,
    )
}

/** A line of title text, also the whole view of the plain subscreens. */
fun titleView(inflater: LayoutInflater, parent: ViewGroup?, @StringRes title: Int): TextView =
    (inflater.inflate(R.layout.view_title, parent, false) as TextView).apply { setText(title) }
