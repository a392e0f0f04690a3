package com.calravel

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.calravel.pma.feature.main.view.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensMainActivityWithTheLiveScreenOfTheSampleStation() {
        App.getSettings().setBaseUrl(File("stubs/server").toURI().toString())
        val activity = StartApp.launch()

        assertTrue(activity is MainActivity)
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar))
        assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawer_layout))
        val texts = texts(activity.findViewById(R.id.content_frame))
        assertTrue(texts.toString(), texts.any { it.startsWith("Latest News") })
        assertTrue(texts.toString(), "About the Station" in texts)
    }

    companion object {
        /** Texts of the visible text views under [view]. */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
