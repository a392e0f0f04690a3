/*
 * Tests MainActivity's navigation, back handling and start-up dialogs, and holds top-level helpers
 * other test files can use: useLoadedSampleApp prepares the sample station so launch finds the
 * model loaded, while idle and shown step the main looper and report the fragment in the content
 * frame. Each test starts from setUp's loaded sample app; dialogOf tells a newly shown dialog from
 * an older one, and settle runs drawer animations by hand. The tests cover the home icon and
 * drawer, the back-press sequence ending in exit, the rate dialog thresholds, the notification
 * permission flow and the notices for changed streams and topics.
 */
package com.calravel.main

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.core.view.GravityCompat.START
import androidx.drawerlayout.widget.DrawerLayout
import com.calravel.App
import com.calravel.R
import com.calravel.StartApp
import com.calravel.TestSupport
import com.calravel.pma.feature.helpandsupport.view.HelpAndSupportFragment
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.main.view.live.LiveFragment
import com.calravel.pma.feature.messaging.view.TopicListFragment
import com.calravel.pma.feature.tutorial.interactor.ShouldShowTutorialUseCase
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Tutorial seen, sample station loaded (so that launch() does not race InitialActivity's loading). */
fun useLoadedSampleApp() {
    // Marks the tutorial as seen; the model load must follow the server switch so it reads the
    // sample configuration.
    App.getSettings().prefs().edit().putBoolean(ShouldShowTutorialUseCase.KEY_TUTORIAL_SEEN, true).apply()
    TestSupport.useSampleServer()
    App.ctx().model().load()
}

/**
 * The cast fails if the launch ends on any activity other than MainActivity.
 */
fun launch() = StartApp.launch() as MainActivity

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Throws if no fragment is in the content frame; returns the class so tests compare screens by
 * type.
 */
fun shown(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.content_frame)!!.javaClass

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = useLoadedSampleApp()

    /** Runs the drawer's animation; Robolectric does not draw, so computeScroll stands for the draw pass. */
    private fun settle(a: MainActivity) = repeat(5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        a.findViewById<DrawerLayout>(R.id.drawer_layout).computeScroll()
    }

    /** The dialog [action] showed, or null. */
    private fun dialogOf(action: () -> Any): AlertDialog? {
        // Remembering the previous dialog keeps one left over from an earlier launch from passing
        // as new.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        action()
        // Identity, not equality, decides "new", and a dialog already dismissed counts as none.
        return ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== before && it.isShowing }
    }

    @Test
    fun homeIconTogglesTheDrawerAndLeadsBackFromSubscreens() {
        val a = launch()
        val drawer = a.findViewById<DrawerLayout>(R.id.drawer_layout)
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        // The home button is the toolbar's first ImageButton child.
        val home = toolbar.children.first { it is ImageButton }
        home.performClick(); settle(a)
        assertTrue(drawer.isDrawerOpen(START))
        home.performClick(); settle(a)
        // isDrawerVisible, not isDrawerOpen, so a drawer still sliding closed also fails the
        // check.
        assertFalse(drawer.isDrawerVisible(START))

        home.performClick(); settle(a)
        a.findViewById<View>(R.id.menu_help_and_support).performClick(); settle(a)
        assertEquals(HelpAndSupportFragment::class.java, shown(a))
        assertFalse(drawer.isDrawerVisible(START))
        val help = a.findViewById<ViewGroup>(R.id.content_frame).getChildAt(0) as ViewGroup
        // The help screen lists three entries; index 1 is Notification topics.
        assertEquals(listOf("Favorites", "Notification topics", "Account"), TestSupport.texts(help))
        help.getChildAt(1).performClick(); idle()
        assertEquals(TopicListFragment::class.java, shown(a))
        // On a subscreen the toolbar shows the activity's back icon, the same instance.
        assertSame(a.backIcon, toolbar.navigationIcon)

        // Here home goes back one screen instead of opening the drawer.
        home.performClick(); settle(a)
        assertEquals(HelpAndSupportFragment::class.java, shown(a))
        assertSame(a.navIcon, toolbar.navigationIcon)
        // showMenu opens the drawer directly, so the Live entry can be clicked.
        a.showMenu(); settle(a)
        a.findViewById<View>(R.id.menu_live).performClick(); idle()
        assertEquals(LiveFragment::class.java, shown(a))
    }

    @Test
    fun backClosesDrawerThenGoesToLiveThenExitsOnSecondPressWithin2s() {
        val a = launch()
        var closed = false
        // Records whether the app broadcasts the local close event when it exits.
        App.ctx().registerLocalReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { closed = true }
        }, IntentFilter("close-application-event"))
        // Navigating through the router, not the drawer, puts help on screen without a click.
        App.ctx().navigation.router.navigate(HelpAndSupportFragment::class.java)
        a.showMenu(); settle(a)

        // The first back only closes the open drawer and leaves help shown.
        a.onBackPressed(); settle(a)
        assertFalse(a.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerVisible(START))
        assertEquals(HelpAndSupportFragment::class.java, shown(a))
        // From a subscreen, back returns to Live rather than exiting.
        a.onBackPressed()
        assertEquals(LiveFragment::class.java, shown(a))

        // On Live the first back only shows the press-again toast.
        a.onBackPressed()
        assertEquals(a.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast())
        // 2.1 seconds passes the 2-second window, so the next press counts as a first press again
        // and shows a second toast instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        a.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        // A press within the window finishes the activity and sends the close event.
        a.onBackPressed(); idle()
        assertTrue(a.isFinishing && closed)
    }

    @Test
    fun rateDialogShowsPastGrowingThresholdAtMostTwiceNotOnNewVersion() {
        val settings = App.getSettings()
        // The first launch, with no extra starts counted, shows no rate dialog.
        assertNull(dialogOf(::launch))
        repeat(9) { settings.incrementStartsCount() }
        // Nine more starts are still below the threshold.
        assertNull(dialogOf(::launch))

        // The tenth increment reaches it, and the dialog shows with the rate description.
        settings.incrementStartsCount()
        dialogOf(::launch)!!.run {
            assertEquals(context.getString(R.string.rate_app_dialog_description), shadowOf(this).message)
            // Declining closes the dialog, and the next launch shows nothing.
            getButton(BUTTON_NEGATIVE).performClick(); idle()
            assertFalse(isShowing)
        }
        assertNull(dialogOf(::launch))

        // Ten more starts reach the next threshold and the dialog shows again.
        repeat(10) { settings.incrementStartsCount() }
        val a = launch()
        ShadowAlertDialog.getLatestAlertDialog().run { assertTrue(isShowing); getButton(BUTTON_POSITIVE).performClick() }
        idle()
        // Accepting opens the store page for the app's package.
        assertEquals("market://details?id=com.calravel", shadowOf(a).nextStartedActivity.dataString)
        // After two showings, even 100 more starts bring no dialog.
        repeat(100) { settings.incrementStartsCount() }
        assertNull(dialogOf(::launch))

        // A different app version brings no dialog and leaves rateDialogCounter at 0.
        settings.appVersion = "0.9"
        assertNull(dialogOf(::launch))
        assertEquals(0, settings.rateDialogCounter)
    }

    private fun answerPermission(result: Int): Pair<MainActivity, AlertDialog?> {
        // With notifications enabled, a launch asks for no permission.
        assertNull(shadowOf(launch()).lastRequestedPermission)
        // Disabling notifications makes the next launch ask, and for POST_NOTIFICATIONS alone.
        shadowOf(App.ctx().getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val a = launch()
        val r = shadowOf(a).lastRequestedPermission
        assertEquals(POST_NOTIFICATIONS, r.requestedPermissions.single())
        // Clears earlier started activities so nextStartedActivity later sees only what the answer
        // triggers.
        shadowOf(a).clearNextStartedActivities()
        // Feeds the given answer back and returns any dialog it shows.
        return a to dialogOf { a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(result)); idle() }
    }

    @Test
    fun notificationPermissionIsAskedOnceAndGrantedNeedsNothingMore() {
        // A grant shows no dialog, and a later launch doesn't ask again.
        assertNull(answerPermission(PERMISSION_GRANTED).second)
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    fun deniedNotificationPermissionOffersNotificationSettings() {
        val (a, dialog) = answerPermission(PERMISSION_DENIED)
        dialog!!.getButton(BUTTON_POSITIVE).performClick(); idle()
        shadowOf(a).nextStartedActivity.run {
            // The dialog's positive button opens the notification settings for the com.calravel
            // package.
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to "com.calravel", action to getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
    }

    @Test
    fun changedStreamsAndTopicsAreToldOnce() {
        // The first launch on the unchanged configuration tells nothing.
        assertNull(dialogOf(::launch))
        // The next run reads a configuration with another stream and other topics.
        val stations = File("stubs/server/stations.xml").readText()
        // Swaps one stream name and one topic name in the stub configuration so both count as
        // changed on the next load.
        TestSupport.useServer(mapOf("stations.xml" to stations.replace("live-64", "live-96").replace(">events<", ">sports<")))
        App.ctx().model().load()
        val a = launch()
        // The last two dialogs shown are the streams notice and then the topics notice, in that
        // order.
        val (streams, topics) = ShadowAlertDialog.getShownDialogs().takeLast(2).map { it as AlertDialog }
        assertEquals(a.getString(R.string.streams_updated), shadowOf(streams).message)
        assertEquals(a.getString(R.string.messaging_service_topics_changed), shadowOf(topics).message)
        // Accepting the topics notice opens the topic list.
        topics.getButton(BUTTON_POSITIVE).performClick(); idle()
        assertEquals(TopicListFragment::class.java, shown(a))
        // The notices are shown once; relaunching on the same configuration shows none.
        assertNull(dialogOf(::launch))
    }
}
