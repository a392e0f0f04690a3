/*
 * A WebView that picks one visual ad from an underwriting and loads it. setAdType must come before
 * setUnderwriting, because the type decides whether banner or full ads are considered. The chosen
 * ad stays readable through selectedAd. The optional listener fires from the client's
 * onPageFinished.
 */
package com.calravel.pma.feature.main.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import com.calravel.rbm.data.Underwriting
import com.calravel.rbm.data.VisualAd
import kotlin.math.abs

/** Shows the visual ad of an underwriting that best fits the screen. */
@SuppressLint("SetJavaScriptEnabled")
class UnderwritingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    private var adType = VisualAd.Type.FULL
    private var onLoaded: Runnable? = null
    var selectedAd: VisualAd? = null
        private set

    init {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            // Fires for every finished page, including redirects and later navigations, not just
            // the first ad load.
            override fun onPageFinished(view: WebView?, url: String?) {
                onLoaded?.run()
            }
        }
    }

    fun setAdType(type: VisualAd.Type) {
        adType = type
    }

    /** Runs each time a page finishes loading. */
    fun setOnLoadedListener(listener: Runnable) {
        onLoaded = listener
    }

    /** Loads the ad of the set type whose size (dp) is closest to this view's, or the screen's. */
    fun setUnderwriting(underwriting: Underwriting?, format: String) {
        val dm = resources.displayMetrics
        // Sizes are compared in dp. Before layout, width is 0, so the screen is used: 1080 px at
        // density 2.75 gives about 392.7 dp.
        val w = (if (width > 0) width else dm.widthPixels) / dm.density
        val h = (if (height > 0) height else dm.heightPixels) / dm.density
        selectedAd = underwriting?.visualAds.orEmpty()
            .filter { it.style != null && if (adType == VisualAd.Type.BANNER) it.isBanner() else it.isFull() }
            .minByOrNull { abs(it.width - w) + abs(it.height - h) }
        Log.d(TAG, "$format ad: $selectedAd")
        val ad = selectedAd ?: return
        // Raw HTML takes precedence over a URL; an ad with neither loads nothing, yet stays in
        // selectedAd.
        when {
            !ad.rawHtml.isNullOrEmpty() -> loadDataWithBaseURL(null, ad.rawHtml, "text/html", "UTF-8", null)
            !ad.visualUrl.isNullOrEmpty() -> loadUrl(ad.visualUrl)
        }
    }

    private companion object {
        const val TAG = "UnderwritingView"
    }
}
