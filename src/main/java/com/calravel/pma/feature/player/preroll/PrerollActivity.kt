/*
 * Shows a full-screen preroll ad for the Underwriting passed in the start intent. A video preroll
 * is drawn by the shared audio service into a container; otherwise any visual ad is shown as a web
 * page in UnderwritingView. Callbacks registered on the audio service close the screen when
 * playback reaches a non-ad item, ends or fails, and hide the progress bar once video is ready.
 * onDestroy removes these callbacks and detaches the container. Skip, a tap on the video and a
 * display timer for web-only ads each end in finish, sending impression, skip or click metrics
 * along the way.
 */
package com.calravel.pma.feature.player.preroll

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.calravel.App
import com.calravel.R
import com.calravel.app.BaseActivity
import com.calravel.commons.android.app.LocalIntentStarter
import com.calravel.player.SbtMediaItem
import com.calravel.player.SbtMediaSource
import com.calravel.player.SbtPlayer
import com.calravel.player.SbtPlayerException
import com.calravel.pma.feature.main.view.UnderwritingView
import com.calravel.pma.feature.player.Player
import com.calravel.pra.metrics.google.UnderwritingOpParams
import com.calravel.rbm.data.Underwriting
import com.calravel.rbm.data.VisualAd
import com.calravel.rbm.impl.TimeUtils

class PrerollActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {
    private var underwriting: Underwriting? = null
    private var visualAd: VisualAd? = null
    private var videoPlayer: Player? = null
    private val hideProgressOnReady: Player.Callback = MediaReadyCallback()
    private val closeOnItemTransition: Player.Callback = ItemTransitionCallback()
    private var adIsOpening = false
    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing underwriting finishes the activity without building anything.
        underwriting = intent.getSerializableExtra(EXTRA_UNDERWRITING) as Underwriting?
        if (underwriting == null) {
            // Android requires super.onCreate even when the activity finishes at once.
            super.onCreate(savedInstanceState)
            finish()
            return
        }

        super.onCreate(savedInstanceState)
        // If the base class has already left the activity finishing, no views or callbacks are set
        // up.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.activity_preroll)
        val skipView = findViewById<View>(R.id.skip)
        if (underwriting!!.isSkippable()) {
            skipView.visibility = View.VISIBLE
            skipView.setOnClickListener(this)
        }

        /* register the item transition callback only if an audio or video preroll is set */
        if (underwriting!!.hasAudioPreroll() || underwriting!!.hasVideoPreroll()) {
            App.getAudioService().addCallback(closeOnItemTransition)
        }
        // Video wins over the web page: with a video preroll the page is never loaded, and
        // visualAd is assigned only here, which openAd and createUnderwritingMetrics rely on.
        if (underwriting!!.hasVideoPreroll()) {
            visualAd = selectProperVisual(underwriting!!)
            val video = findViewById<FrameLayout>(R.id.videoView)

            val audioService = App.getAudioService()
            video.setOnTouchListener(this)
            video.visibility = View.VISIBLE
            audioService.setVisualOutContainer(video)
            audioService.addCallback(hideProgressOnReady)
            audioService.setUseController(false)
            // The audio service doubles as the video player, and keeping it here tells onDestroy
            // that the container and ready callback need undoing.
            videoPlayer = audioService
            App.ctx().metrics().analytics().underwritingImpression(createUnderwritingMetrics())
        } else if (underwriting!!.hasAnyVisualAd()) {
            loadWebPage()
        }
    }

    override fun onDestroy() {
        if (videoPlayer != null) {
            videoPlayer!!.removeCallback(hideProgressOnReady)
            videoPlayer!!.setVisualOutContainer(null)
        }
        // This runs whether or not the callback was added in onCreate.
        App.getAudioService().removeCallback(closeOnItemTransition)
        super.onDestroy()
    }

    override fun isAllowedToRotate(): Boolean {
        if (underwriting != null) {
            // video underwriting does support orientation change
            if (underwriting!!.hasVideoPreroll()) {
                return true
            }
        }
        return super.isAllowedToRotate()
    }

    /**
     * Back is ignored, so the screen closes only through skip, a tap, the timer or the player
     * callbacks.
     */
    override fun onBackPressed() {
        // do nothing
    }

    override fun onClick(v: View) {
        if (v.id == R.id.skip) {
            App.ctx().metrics().analytics().underwritingSkip(skipMetrics)
            // Only an audio or video preroll plays as an item of its own; a web-only ad has none to skip.
            if (underwriting!!.hasAudioPreroll() || underwriting!!.hasVideoPreroll()) {
                App.getAudioService().skipToNext()
            }
            finish()
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Returning true consumes every touch event on the video, so down, move and up each call
        // openAd, and adIsOpening lets only the first one act.
        return if (v.id == R.id.videoView) {
            openAd()
            true
        } else {
            false
        }
    }

    private fun loadWebPage() {
        val webView = findViewById<UnderwritingView>(R.id.webView)
        webView.visibility = View.INVISIBLE
        webView.setAdType(VisualAd.Type.FULL)
        // The loaded listener returns early once the page is visible, so a repeated load does not
        // restart the fade. Otherwise the fade starts after 1000 ms and runs over 2000 ms.
        webView.setOnLoadedListener(Runnable {
            if (webView.visibility == View.VISIBLE) {
                return@Runnable
            }
            // fade the page in after a short delay
            webView.postDelayed(Runnable {
                val animation: Animation = AlphaAnimation(0f, 1f)
                animation.interpolator = DecelerateInterpolator()
                animation.duration = 2000
                webView.visibility = View.VISIBLE
                webView.startAnimation(animation)
                hideProgress()
            }, 1000)
        })
        webView.post(Runnable { webView.setUnderwriting(underwriting, "Fullscreen") })
        if (!underwriting!!.hasAudioPreroll()) {
            val displayDuration = underwriting!!.getDisplayDuration()
            // A zero display duration falls back to 10 seconds, while 15 stays 15. The timer is
            // set only without an audio preroll, because with audio the item transition callback
            // closes the screen.
            val duration = TimeUtils.seconds(if (displayDuration == 0) 10 else displayDuration)
            webView.postDelayed(Runnable { closeScreen() }, duration)
        }
    }

    private fun openAd() {
        if (adIsOpening) {
            return
        }
        adIsOpening = true
        // visualAd is non-null here only because the touch listener is attached in the video
        // branch of onCreate.
        val uri = visualAd!!
                .clickUrl
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        App.ctx().metrics().analytics().underwritingClick(createUnderwritingMetrics())
        // Playback moves past the ad item before the screen closes.
        App.getAudioService().skipToNext()
        closeScreen()
    }

    fun closeScreen() {
        finish()
    }

    fun hideProgress() {
        findViewById<View>(R.id.progress_bar).visibility = View.GONE
    }

    private fun createUnderwritingMetrics(): UnderwritingOpParams {
        val extra = visualAd!!.extras()
        // we are always fullscreen
        return UnderwritingOpParams(extra, "Fullscreen", null)
    }

    private val skipMetrics: UnderwritingOpParams
        /**
         * For video the metrics use the visual chosen in onCreate. For a web ad they use whatever
         * ad the view selected, whose extras may be null.
         */
        private get() = if (underwriting!!.hasVideoPreroll()) {
            createUnderwritingMetrics()
        } else {
            val view = findViewById<UnderwritingView>(R.id.webView)
            UnderwritingOpParams(view.selectedAd?.extras(), "Fullscreen", null)
        }

    private inner class ItemTransitionCallback : Player.Callback {
        override fun onItemTransition(src: SbtMediaSource, item: SbtMediaItem,
                                      index: Int) {
            // close once a non-ad item starts
            if (item.sbtMediaInfo !== Player.AD_INFO) {
                closeScreen()
            }
        }

        override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
            if (state === SbtPlayer.PlaybackState.ENDED) {
                closeScreen()
            }
        }

        /**
         * Playback skips past the failing ad item and the screen closes.
         */
        override fun onError(error: SbtPlayerException) {
            App.getAudioService().skipToNext()
            closeScreen()
        }
    }

    private inner class MediaReadyCallback : Player.Callback {
        override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
            if (state === SbtPlayer.PlaybackState.READY) {
                hideProgress()
            }
        }
    }

    companion object {
        private const val EXTRA_UNDERWRITING = "com.calravel.extra.UNDERWRITING"
        private const val TAG = "PrerollActivity"

        /**
         * Returns the first full ad in list order. If none is full it takes the first ad, and an
         * empty list makes that index lookup throw.
         */
        fun selectProperVisual(underwriting: Underwriting?): VisualAd {
            for (ad in underwriting!!.getVisualAds()) {
                if (ad.isFull()) {
                    return ad
                }
            }
            // we may get here only if no full ad defined
            return underwriting.getVisualAds()[0]
        }

        @JvmStatic
        fun starter(underwriting: Underwriting?): LocalIntentStarter {
            // The underwriting goes in under the key that onCreate reads back with
            // getSerializableExtra.
            val data = Intent().putExtra(EXTRA_UNDERWRITING, underwriting)
            return LocalIntentStarter(PrerollActivity::class.java, data)
        }
    }
}
