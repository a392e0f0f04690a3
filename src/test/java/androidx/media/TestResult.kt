package androidx.media

/** A Result like the one MediaBrowserServiceCompat gives onLoadChildren (only onResultSent); keeps what is sent. */
class TestResult<T> : MediaBrowserServiceCompat.Result<T>("test") {
    /**
     * A sent null leaves value null, so check sent to tell it from nothing sent.
     */
    var sent = false
    var value: T? = null

    override fun onResultSent(result: T?) {
        sent = true
        value = result
    }
}
