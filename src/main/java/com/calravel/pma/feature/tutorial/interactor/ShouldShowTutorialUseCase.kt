package com.calravel.pma.feature.tutorial.interactor

import com.calravel.App

/** True until the user has seen the tutorial. */
object ShouldShowTutorialUseCase {
    /**
     * TutorialActivity sets this key when the user finishes.
     */
    const val KEY_TUTORIAL_SEEN = "tutorial_seen"

    /**
     * A missing key reads as false, so a fresh install shows the tutorial.
     */
    operator fun invoke(): Boolean = !App.getSettings().prefs().getBoolean(KEY_TUTORIAL_SEEN, false)
}
