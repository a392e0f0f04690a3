/*
 * Display data of a media item; any field may be null.
 */
package com.calravel.player

import android.net.Uri

class SbtMediaInfo @JvmOverloads constructor(
    val title: String?,
    val subtitle: String?,
    val imageUri: Uri?,
    /** Milliseconds. */
    val duration: Long? = null
)
