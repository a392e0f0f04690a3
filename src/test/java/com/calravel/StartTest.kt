/*
 * Launches the app on the sample server and checks that it ends on MainActivity with its toolbar
 * and drawer. It also checks that the content frame shows the sample station's live screen, with a
 * text starting "Latest News" and the text "About the Station".
 */
package com.calravel

import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.calravel.pma.feature.main.view.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class StartTest {
    @Test
    fun launcherOpensMainActivityWithTheLiveScreenOfTheSampleStation() {
        TestSupport.useSampleServer()
        val activity = StartApp.launch()

        assertTrue(activity is MainActivity)
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar))
        assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawer_layout))
        val texts = TestSupport.texts(activity.findViewById(R.id.content_frame))
        // The message is the full list of texts found, so a failure shows what the screen had.
        assertTrue(texts.toString(), texts.any { it.startsWith("Latest News") })
        assertTrue(texts.toString(), "About the Station" in texts)
    }
}
