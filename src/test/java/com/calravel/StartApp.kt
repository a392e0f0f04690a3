/*
 * A Robolectric test used as a start command. It points the app at a server and launches the
 * launcher activity through launch(), which follows each activity that hands over to another. It
 * then prints the visible view tree of the screen reached and draws that window into
 * target/start.png. StartTest uses launch() as well.
 */
package com.calravel

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command (`mvn test -Dtest=StartApp`): launches the app as Android would and shows its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // A base.url system property points the app at that server; without one, the sample data
        // is used.
        System.getProperty("base.url")?.let { App.getSettings().setBaseUrl(it) } ?: TestSupport.useSampleServer()
        val activity = launch()
        println("Screen of ${activity.javaClass.name}:")
        printViews(activity.window.decorView, 1)
        val root = activity.window.decorView
        // 720 by 1280 pixels is the configured 360 by 640 dp screen at xhdpi's density of 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the window: target/start.png")
    }

    private fun printViews(view: View, depth: Int) {
        // A hidden or gone view is skipped along with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Ids of 0 or less get no name, and runCatching turns an id with no resource entry, whose
        // lookup throws, into no name.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), depth + 1)
    }

    companion object {
        /** Launches the manifest's launcher activity and follows the activities it hands over to. */
        fun launch(): Activity {
            val app = App.ctx()
            var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // Resolves the launcher component so the loop can load its class; the !! fails the run
            // when there is no launcher activity.
            intent!!.component = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.let { android.content.ComponentName(it.packageName, it.name) }
            var activity: Activity
            var launcher = true
            do {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent!!.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(cls, intent).setup().visible().get()
                val started = activity
                // The launcher hands over to the app's screen once it has loaded; the screens after it only when they finish.
                TestSupport.idleUntil {
                    val handedOver = started.isFinishing && shadowOf(started).peekNextStartedActivity() != null
                    handedOver || !launcher && !started.isFinishing
                }
                launcher = false
                // nextStartedActivity takes the intent off Robolectric's queue; a screen that
                // stays open ends the loop.
                intent = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
            } while (intent != null)
            // The condition holds at once, so this runs one more looper pass for the final
            // screen's pending main-thread work.
            TestSupport.idleUntil { true }
            return activity
        }
    }
}
