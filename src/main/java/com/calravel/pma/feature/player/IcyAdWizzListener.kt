package com.calravel.pma.feature.player

import android.net.Uri
import com.calravel.player.stream.icy.IcyReader

/**
 * Finds AdsWizz ad cues in the stream's ICY metadata: a StreamUrl (or StreamTitle) carrying
 * "adswizzContext=..." and "durationMilliseconds=...".
 */
class IcyAdWizzListener(private val listener: OnAdWizzFoundListener) : IcyReader.OnMetadataListener {

    interface OnAdWizzFoundListener {
        /** [duration] of the ad in seconds, [context] the AdsWizz context of the cue. */
        fun onAdWizzFound(duration: Int, context: String)
    }

    override fun onMetadata(metadata: Map<String, String>?) {
        val text = listOfNotNull(metadata?.get("StreamUrl"), metadata?.get("StreamTitle")).joinToString("&")
        val context = CONTEXT.find(text)?.groupValues?.get(1) ?: return
        val durationMs = DURATION.find(text)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        listener.onAdWizzFound((durationMs / 1000).toInt(), Uri.decode(context))
    }

    private companion object {
        val CONTEXT = Regex("adswizzContext=([^&'\";\\s]+)")
        val DURATION = Regex("durationMilliseconds=(\\d+)")
    }
}
