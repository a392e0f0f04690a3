/*
 * Robolectric tests of push messages and topic subscriptions. A message delivered to
 * MessagingService must post a notification on its channel, and tapping it must go through
 * InitialActivity to MainActivity, which shows the message. Starting options passed to
 * CloudMessagingNotificationHelper must open a browser, a segment page or a screen, depending on
 * the controls JSON. Malformed or missing options are expected to change nothing. Each test starts
 * from the sample app loaded in setUp, and the topic test checks the shared FirebaseMessaging
 * instance after UI actions.
 */
package com.calravel.messaging

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Switch
import com.calravel.App
import com.calravel.R
import com.calravel.TestSupport
import com.calravel.activity.InitialActivity
import com.calravel.main.idle
import com.calravel.main.launch
import com.calravel.main.shown
import com.calravel.main.useLoadedSampleApp
import com.calravel.pma.feature.main.view.CloudMessagingNotificationHelper
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.main.view.SegmentDetailsActivity
import com.calravel.pma.feature.main.view.live.LiveFragment
import com.calravel.pma.feature.messaging.view.TopicListFragment
import com.calravel.rbm.data.DisplayMethod
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    /**
     * One FirebaseMessaging instance per test object; the topic test unsubscribes through it and
     * reads its subscribedTopics, so the test expects getInstance to return the object the app
     * subscribes through.
     */
    private val fcm = FirebaseMessaging.getInstance()

    @Before
    fun setUp() = useLoadedSampleApp()

    /**
     * Builds a Bundle of string extras, the shape a push payload takes here; for example,
     * payload("title" to "T") gives a Bundle with one string under "title".
     */
    private fun payload(vararg extras: Pair<String, String>) = Bundle().apply { extras.forEach { putString(it.first, it.second) } }

    /**
     * Starts the activity named by the intent's component through Robolectric's full setup, so the
     * intent must name a component.
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun messagePostsNotificationWhoseTapOpensTheAppWithThePayload() {
        val manager = App.ctx().getSystemService(NotificationManager::class.java)
        // The channel must already exist after setUp, before any message arrives.
        assertNotNull(manager.getNotificationChannel(MessagingService.CHANNEL_ID_NOTIFICATION))
        val push = payload("title" to "Storm", "body" to "Roads closed", "controls" to """{"selectDisplayMethod":"InAppDescription"}""")
        // create() then startCommand hands the payload to the service as intent extras.
        Robolectric.buildService(MessagingService::class.java, Intent().putExtras(push)).create().startCommand(0, 1)

        val notification = shadowOf(manager).allNotifications.last()
        assertEquals(MessagingService.CHANNEL_ID_NOTIFICATION, notification.channelId)
        // savedIntent is the Intent wrapped in the notification's PendingIntent, which is what a
        // tap would launch.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(InitialActivity::class.java.name, tap.component!!.className)
        // The tap opens InitialActivity, which starts MainActivity with the payload; starting that
        // next activity shows a dialog whose title and message are the payload's title and body.
        start(shadowOf(start(tap)).nextStartedActivity) as MainActivity
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).run { assertEquals("Storm" to "Roads closed", title to message) }
    }

    @Test
    fun displayMethodsAndScreenNamesLeadToTheirScreensBadOnesAreIgnored() {
        val a = launch()
        var link = "https://example.org/story"
        // Passes the options to handleStartingOptions, drains the main looper and returns the
        // activity that call started, or null. The default options read link at call time, so
        // reassigning link later changes the payload.
        fun handle(controls: String, options: Bundle? = payload("title" to "T", "messageLink" to link, "controls" to controls)): Intent? {
            CloudMessagingNotificationHelper.handleStartingOptions(a, options)
            idle()
            return shadowOf(a).nextStartedActivity
        }
        // Expects a SegmentDetailsActivity intent whose only extra is its Arguments, and returns
        // that segment.
        fun segment(method: String) = handle("""{"selectDisplayMethod":"$method"}""")!!.run {
            assertEquals(SegmentDetailsActivity::class.java.name, component!!.className)
            (extras!!.run { get(keySet().single()) } as SegmentDetailsActivity.Arguments).segment!!
        }

        // InBrowserLink opens the link itself as an ACTION_VIEW intent.
        handle("""{"selectDisplayMethod":"InBrowserLink"}""")!!.run { assertEquals(Intent.ACTION_VIEW to link, action to dataString) }
        // InAppLink gives a segment with the link and title but no display method.
        segment("InAppLink").run { assertEquals(listOf(link, "T", null), listOf(url, title, displayMethod)) }
        // A feed that no layout names (the sample station has no news river): its page lists the feed.
        link = File.createTempFile("feed", ".xml").apply { writeText("<rss><channel><item><title>Flood</title></item></channel></rss>") }.toURI().toString()
        val feed = segment("InNewsRiverLink")
        assertEquals(DisplayMethod.IN_NEWS_RIVER_LINK, feed.displayMethod)
        // Opening the page reads the feed file; the loop waits until the item title appears.
        val page = start(SegmentDetailsActivity.Arguments(feed).toIntent())
        TestSupport.idleUntil { "Flood" in TestSupport.texts(page.findViewById(R.id.content)) }
        // Navigation controls start no activity and switch the fragment shown in the same activity
        // instead.
        assertNull(handle("""{"selectNavigation":"Topics"}"""))
        assertEquals(TopicListFragment::class.java, shown(a))

        // An unknown screen, malformed controls, no payload, no bundle: nothing happens.
        App.ctx().navigation.router.navigate(LiveFragment::class.java)
        assertNull(handle("""{"selectNavigation":"Alarm"}"""))
        // The controls lack their closing brace, so they are not valid JSON.
        assertNull(handle("""{"selectDisplayMethod":"InBrowserLink""""))
        assertNull(handle("", Bundle().apply { putString("other", "x") }))
        assertNull(handle("", null))
        // Live, navigated to before these cases, is still shown, so none of them navigated.
        assertEquals(LiveFragment::class.java, shown(a))
    }

    @Test
    fun topicSwitchesSubscribeAndANewTokenSubscribesTheKeptTopicsAgain() {
        val a = launch()
        // Starts with events unsubscribed so its switch begins in a known off state.
        fcm.unsubscribeFromTopic("events")
        // Navigates to the topic list on every call and re-reads the Switch children of the first
        // child of the fragment's view, so each call sees the current views.
        fun switches(): List<Switch> {
            App.ctx().navigation.router.navigate(TopicListFragment::class.java)
            val list = (a.findViewById<ViewGroup>(R.id.content_frame).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
            return (0 until list.childCount).map(list::getChildAt).filterIsInstance<Switch>()
        }
        assertEquals(listOf("news", "events"), switches().map { it.text.toString() })
        assertFalse(switches()[1].isChecked)
        switches()[1].performClick()
        assertTrue("events" in fcm.subscribedTopics)
        App.ctx().navigation.router.navigate(LiveFragment::class.java)
        // After leaving the list and coming back, the switch is still on, so the choice is kept
        // outside the view.
        assertTrue(switches()[1].isChecked)
        // A new token starts with no subscriptions at the push server.
        fcm.unsubscribeFromTopic("events")
        // onNewToken on a freshly created service must subscribe again to the topic the user kept
        // on.
        Robolectric.buildService(MessagingService::class.java).create().get().onNewToken("token-2")
        assertTrue("events" in fcm.subscribedTopics)
        switches()[1].performClick()
        assertFalse("events" in fcm.subscribedTopics)
    }
}
