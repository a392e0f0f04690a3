/*
 * Shows the tutorial. The done button stores the flag that ShouldShowTutorialUseCase reads, so the
 * tutorial stops showing, and then closes the screen.
 */
package com.calravel.pma.feature.tutorial.view

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.calravel.App
import com.calravel.R
import com.calravel.pma.feature.tutorial.interactor.ShouldShowTutorialUseCase

class TutorialActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        findViewById<View>(R.id.tutorial_done)!!.setOnClickListener {
            // apply saves in the background, but the preferences in memory hold the flag at once.
            App.getSettings().prefs().edit().putBoolean(ShouldShowTutorialUseCase.KEY_TUTORIAL_SEEN, true).apply()
            finish()
        }
    }
}
