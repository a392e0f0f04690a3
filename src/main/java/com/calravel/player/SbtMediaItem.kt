package com.calravel.player

import android.net.Uri

class SbtMediaItem(
    val originalUri: Uri,
    val type: SbtMediaSource.ContentType,
    val sbtMediaInfo: SbtMediaInfo,
    /** Tried in order when the main address fails. */
    val fallbackUris: List<Uri> = emptyList(),
    /** Turns an address into the one that is played (e.g. Triton's session parameters). */
    val postUriCreationModifier: (Uri) -> Uri = { it },
    val metadata: Map<String, Any?> = emptyMap()
) {
    /** The address the engine plays; set when the item is prepared. */
    var uri: Uri = originalUri
        // Only this module rewrites it; until preparation it equals originalUri.
        internal set

    // Shows the original address, not the one played; used in messages like "Can't prepare …".
    override fun toString() = "SbtMediaItem($type, $originalUri)"
}
