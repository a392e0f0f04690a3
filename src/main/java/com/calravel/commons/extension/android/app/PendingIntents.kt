package com.calravel.commons.extension.android.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.concurrent.atomic.AtomicInteger

object PendingIntents {
    // A new request code per call keeps each pending intent (and its extras) apart.
    private val requestCode = AtomicInteger(System.currentTimeMillis().toInt())

    /**
     * FLAG_IMMUTABLE stops senders from filling in the intent. UPDATE_CURRENT replaces the extras
     * if a request code recurs.
     */
    @JvmStatic
    fun getActivity(context: Context, intent: Intent): PendingIntent? = PendingIntent.getActivity(
        context, requestCode.incrementAndGet(), intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}
