/*
 * Shows only the favorites title line. Its whole view is what titleView inflates, so it keeps no
 * state and sets no listeners.
 */
package com.calravel.pma.feature.favorites.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.calravel.R
import com.calravel.pma.feature.helpandsupport.view.titleView

class FavoriteSettingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        titleView(inflater, container, R.string.favorites_title)
}
