package com.calravel.player

/** [details]: the MediaPlayer error extra (Int) or another engine-specific value. */
class SbtPlayerException(message: String, cause: Throwable? = null, val details: Any? = null) :
    Exception(message, cause)
