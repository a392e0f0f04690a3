/*
 * When the model is already loaded, the activity goes straight to MainActivity without setting any
 * layout. Otherwise it runs model.load() on the io scheduler and handles the result on the main
 * thread. On success it opens MainActivity; on failure it logs the error and shows its message as
 * plain text. The subscription is disposed in onDestroy so that neither callback runs after the
 * activity is gone.
 */
package com.calravel.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import com.calravel.App
import com.calravel.pma.feature.main.view.MainActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Launcher: loads the station configuration when needed, then opens MainActivity with this
 * intent's extras (a notification's payload) as its starter data.
 */
class InitialActivity : Activity() {
    private var loading: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = App.ctx().model()
        if (model.isLoaded) {
            startMain()
            return
        }
        // Both callbacks are observed on the main thread, so they can start activities and set
        // views.
        loading = Completable.fromAction { model.load() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ startMain() }, { e ->
                Log.e(TAG, "Can't load the station configuration", e)
                // Uses toString() when the throwable has no message, so the text is never empty.
                setContentView(TextView(this).apply { text = e.message ?: e.toString() })
            })
    }

    private fun startMain() {
        val main = Intent(this, MainActivity::class.java)
        // The whole extras bundle goes into one extra. When the launching intent had no extras,
        // nothing is added.
        intent.extras?.let { main.putExtra(MainActivity.EXTRA_STARTER_DATA, it) }
        startActivity(main)
        // Finishing removes this activity, so Back from MainActivity does not return here.
        finish()
    }

    override fun onDestroy() {
        // Disposing cancels a pending load result, so startMain cannot run on a destroyed
        // activity.
        loading?.dispose()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "InitialActivity"
    }
}
