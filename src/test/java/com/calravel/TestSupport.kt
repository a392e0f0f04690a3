package com.calravel

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calravel.pma.feature.player.view.PlayerControlHelper
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Shared helpers of the tests. */
object TestSupport {
    /** Points the station server's base address at the sample data in stubs/server. */
    fun useSampleServer() {
        newProcess()
        // toURI of an existing directory ends with "/", so relative names like segments/12.xml
        // resolve inside it.
        App.getSettings().setBaseUrl(File("stubs/server").toURI().toString())
    }

    /** Writes the given files (name to content) into a new folder, points the base address at it and returns it. */
    fun useServer(files: Map<String, String>): File {
        newProcess()
        // The folder is not deleted afterwards.
        val dir = Files.createTempDirectory("server").toFile()
        // Names may contain subfolders; they are created first.
        files.forEach { (name, content) -> File(dir, name).apply { parentFile!!.mkdirs() }.writeText(content) }
        App.getSettings().setBaseUrl(dir.toURI().toString())
        return dir
    }

    /** Robolectric keeps static state between the tests of one run; a test starts like a new process. */
    private fun newProcess() = PlayerControlHelper.Enqueuer.setEnqueuedSegment(null)

    /** Runs [block] with the work that it schedules on the io scheduler held in the returned scheduler. */
    fun holdIo(block: () -> Unit) = TestScheduler().also { io ->
        RxJavaPlugins.setIoSchedulerHandler { io }
        // Every io scheduler request gets the same TestScheduler, which holds work until it is
        // advanced. reset restores all RxJava handlers, even when block throws.
        try { block() } finally { RxJavaPlugins.reset() }
    }

    /** Runs the main looper until [done] holds, waiting for background threads; fails after 10 s. */
    fun idleUntil(done: () -> Boolean) {
        // Wall-clock time, since the work may run on real background threads.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws IllegalStateException when the deadline has passed.
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            // Gives background threads time to post their results to the main looper.
            Thread.sleep(20)
        }
    }

    /** Texts of the visible text views under [view]. */
    fun texts(view: View): List<String> = when {
        // Only the view's own visibility is checked; the recursion handles hidden ancestors below
        // the root.
        view.visibility != View.VISIBLE -> emptyList()
        // Includes TextView subclasses such as buttons.
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
