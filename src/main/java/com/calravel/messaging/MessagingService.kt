/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open
 * InitialActivity, and reports token refreshes to the injected CloudMessaging. onMessageReceived
 * passes each message to the companion's createNotification. That method converts the message to
 * an Intent, makes sure the notification channel exists, copies the message extras onto an
 * InitialActivity intent and posts the notification. A process-wide counter gives each posted
 * notification its own id, so later messages add notifications instead of replacing earlier ones.
 */
package com.calravel.messaging

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.calravel.R
import com.calravel.activity.InitialActivity
import com.calravel.commons.extension.android.app.PendingIntents
import com.calravel.pra.common.AppStrings
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(FirebaseMessagingService::class)
class MessagingService : Hilt_MessagingService() {

  @Inject
  lateinit var cloudMessaging: CloudMessaging

  /**
   * Runs when FCM issues a new registration token; the token value is not passed on, only the fact
   * that it changed.
   */
  override fun onNewToken(token: String) {
    super.onNewToken(token)
    cloudMessaging.onFcmNewToken()
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    createNotification(applicationContext, remoteMessage)
  }

  companion object {
    internal val TAG = MessagingService::class.java.simpleName
    private var notificationId = 0
    const val CHANNEL_ID_NOTIFICATION = "com.calravel.pma.CLOUD_MESSAGING"

    /**
     * Title and body come from the message's notification payload and are null for data-only
     * messages, while all message data travels in the intent extras.
     */
    internal fun createNotification(ctx: Context, remoteMessage: RemoteMessage) =
      createNotification(ctx, remoteMessage.toIntent(), remoteMessage.notification?.title, remoteMessage.notification?.body)


    internal fun createNotification(ctx: Context, intent: Intent, title: String?, body: String?) {
      // The channel is created before the notification is built, so on Android O and later it has
      // a channel to post to.
      createNotificationChannel(ctx)
      // The copied extras reach InitialActivity when the user taps the notification, and
      // auto-cancel removes it at that point.
      val activityIntent: Intent = Intent(ctx, InitialActivity::class.java).putExtras(intent)
      val notification: Notification = NotificationCompat.Builder(ctx, CHANNEL_ID_NOTIFICATION)
        .setContentTitle(title).setContentText(body).setSmallIcon(R.drawable.ic_notification)
        .setContentIntent(PendingIntents.getActivity(ctx, activityIntent)).setAutoCancel(true).build()
      // Uses a fixed tag with the next counter value; the first three messages get ids 0, 1 and 2,
      // so all three stay visible.
      NotificationManagerCompat.from(ctx).notify("FCM Service", notificationId++, notification)
    }

    @JvmStatic
    fun createNotificationChannel(context: Context) {
      // Notification channels exist only from API 26, and older versions ignore the channel id.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(CHANNEL_ID_NOTIFICATION, AppStrings.format(context.getString(R.string.messaging_service_channel_name)),
          NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
      }
    }

    /**
     * Posts a fixed bundle of title, body, controls and messageLink extras, titled Open Alarm,
     * through the same path as a real message.
     */
    fun createTestNotification(context: Context) {
      createNotification(context, Intent().putExtras(Bundle().apply {
        putString("body", "Body")
        putString("controls", "{\n   \"selectNavigation\":\"Alarm\"\n}")
        putString("title", "TITLE")
        putString("messageLink", "https://www.google.com/")
      }), "Open Alarm", "Test notification")
    }
  }

}
