/*
 * Turns the extras of a start bundle into a ControlMessage and carries out its controls. First
 * comes an optional jump to a named main screen through the app router. Then comes an optional
 * display of the message as a dialog, a browser link or a segment details screen. The message keys
 * are stripped from the bundle, so calling handleStartingOptions again with the same bundle does
 * nothing.
 */
package com.calravel.pma.feature.main.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.calravel.App
import com.calravel.pma.core.navigation.ControlMessage
import com.calravel.pma.core.navigation.ControlMessage.DisplayMethod.InAppDescription
import com.calravel.pma.core.navigation.ControlMessage.DisplayMethod.InAppLink
import com.calravel.pma.core.navigation.ControlMessage.DisplayMethod.InBrowserLink
import com.calravel.pma.core.navigation.ControlMessage.DisplayMethod.InNewsRiverLink
import com.calravel.pma.feature.favorites.view.FavoriteSettingFragment
import com.calravel.pma.feature.helpandsupport.view.HelpAndSupportFragment
import com.calravel.pma.feature.main.view.live.LiveFragment
import com.calravel.pma.feature.messaging.view.TopicListFragment
import com.calravel.rbm.data.DisplayMethod
import com.calravel.rbm.data.Segment
import kotlinx.serialization.json.Json

/** Acts on the push message payload (MessagingService) that the app was started with. */
object CloudMessagingNotificationHelper {
    private const val TAG = "CloudMessagingNotif"
    /**
     * A bundle with none of these keys is not treated as a push message and is left untouched.
     */
    private val KEYS = listOf("body", "title", "messageLink", "controls")
    /**
     * ignoreUnknownKeys lets the controls JSON carry fields that Controls does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The screens selectNavigation may name. */
    private val screens = mapOf<String, Class<out Fragment>>(
        "Live" to LiveFragment::class.java,
        "HelpAndSupport" to HelpAndSupportFragment::class.java,
        "Topics" to TopicListFragment::class.java,
        "Favorites" to FavoriteSettingFragment::class.java,
        "AccountSettings" to AccountSettingsFragment::class.java,
    )

    @JvmStatic
    fun handleStartingOptions(activity: Activity, options: Bundle?) {
        if (options == null || KEYS.none(options::containsKey)) return
        // kotlinx.serialization reports bad JSON and missing or mistyped fields as
        // SerializationException, a subclass of IllegalArgumentException. Such a message is logged
        // and dropped as a whole.
        val message = try {
            ControlMessage(
                body = options.getString("body"),
                controls = options.getString("controls")
                    ?.let { json.decodeFromString(ControlMessage.Controls.serializer(), it) },
                messageLink = options.getString("messageLink"),
                title = options.getString("title"),
            )
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Ignoring malformed message controls", e)
            null
        }
        // Handled once: onResume passes the same bundle again.
        KEYS.forEach(options::remove)
        if (message != null) handle(activity, message)
    }

    private fun handle(activity: Activity, message: ControlMessage) {
        // A message without controls does nothing here, even when it has a body or link.
        val controls = message.controls ?: return
        // Navigation comes first and the display method second; one message may do both. An
        // unknown screen name is only logged and does not stop the display method.
        controls.selectNavigation?.let { name ->
            val screen = screens[name]
            if (screen != null) App.ctx().navigation.router.navigate(screen)
            else Log.w(TAG, "No screen named $name")
        }
        when (val method = controls.selectDisplayMethod) {
            null -> {}
            // The dialog shows the title and body as given, and its only button, OK, just
            // dismisses it.
            InAppDescription -> AlertDialog.Builder(activity).setTitle(message.title).setMessage(message.body)
                .setPositiveButton(android.R.string.ok, null).show()
            InBrowserLink, InAppLink, InNewsRiverLink -> {
                val link = message.messageLink
                // A link method with no messageLink is logged and nothing opens.
                if (link == null) {
                    Log.w(TAG, "$method without messageLink")
                } else if (method == InBrowserLink) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                } else {
                    // InAppLink and InNewsRiverLink both open segment details with a segment built
                    // from the message. Only InNewsRiverLink sets its displayMethod, and display
                    // style and features come from controls for both.
                    val segment = Segment().apply {
                        title = message.title
                        url = link
                        displayMethod = if (method == InNewsRiverLink) DisplayMethod.IN_NEWS_RIVER_LINK else null
                        displayStyle = controls.displayStyle
                        displayFeatures = controls.displayFeature
                    }
                    activity.startActivity(SegmentDetailsActivity.Arguments(segment).toIntent())
                }
            }
        }
    }
}
