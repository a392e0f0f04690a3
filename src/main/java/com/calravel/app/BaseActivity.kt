/*
 * Base screen that locks to portrait unless isAllowedToRotate() says otherwise. It sends the user
 * back to InitialActivity when the model is not loaded, and binds the player bar if the layout has
 * one. setNavigator makes the activity's navigator the app-wide one and shows the menu and the
 * first screen. onDestroy removes that navigator again, but only if no other activity has replaced
 * it. onResumePostCreate gives subclasses one hook after the first resume.
 */
package com.calravel.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.calravel.App
import com.calravel.R
import com.calravel.activity.InitialActivity
import com.calravel.model.Model
import com.calravel.pma.core.navigation.AppNavigator
import com.calravel.pma.feature.main.view.MenuFragment
import com.calravel.pma.feature.main.view.live.LiveFragment
import com.calravel.pma.feature.player.view.PlayerControlHelper
import com.calravel.service.StationsCacheService

open class BaseActivity : AppCompatActivity() {
    /**
     * Read only inside onCreate, so setChildSecurityCheckEnabled must be called before
     * super.onCreate to have any effect.
     */
    private var childSecurityCheckEnabled = true
    /**
     * Stays false until the first onPostResume, which ensures onResumePostCreate fires a single
     * time per instance.
     */
    private var resumedOnce = false
    private var navigator: AppNavigator? = null

    val stationsService: StationsCacheService
        get() = App.ctx().stationCacheService()

    fun getModel(): Model = App.ctx().model()

    /** When on (the default), a screen created while the app is not loaded restarts it from InitialActivity. */
    fun setChildSecurityCheckEnabled(enabled: Boolean) {
        childSecurityCheckEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The orientation is requested before super.onCreate. Subclasses allow rotation by
        // overriding isAllowedToRotate.
        if (!isAllowedToRotate()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
        if (childSecurityCheckEnabled && !getModel().isLoaded) {
            startActivity(Intent(this, InitialActivity::class.java))
            // finish() only schedules the finish. Subclass code after super.onCreate still runs in
            // this case.
            finish()
        }
    }

    open fun isAllowedToRotate(): Boolean = false

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // onPostCreate runs after the subclass has set its layout, so the player bar can be found.
        // Layouts without player_bar are skipped.
        findViewById<View>(R.id.player_bar)?.let { PlayerControlHelper.bind(this, it) }
    }

    /** Makes this activity's navigator the app's one; shows the menu and, when nothing is shown yet, Live. */
    fun setNavigator(navigator: AppNavigator) {
        this.navigator = navigator
        // The Kotlin form of getNavigation(), which is created lazily and shared app-wide.
        val navigation = App.ctx().navigation
        navigation.navigator = navigator
        val fm = supportFragmentManager
        // The menu fragment is added only when the layout has a menu frame and it is still empty.
        // After recreation the fragment manager has already restored the menu, so it is not added
        // twice. commitNow adds it before this method returns.
        if (findViewById<View>(R.id.menu_frame) != null && fm.findFragmentById(R.id.menu_frame) == null) {
            fm.beginTransaction().replace(R.id.menu_frame, MenuFragment()).commitNow()
        }
        // Live is opened only when the navigator has shown nothing yet, so a restored screen is
        // kept.
        if (navigator.getLastFragmentClass() == null) {
            navigation.router.navigate(LiveFragment::class.java)
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // Later resumes skip the hook.
        if (!resumedOnce) {
            resumedOnce = true
            onResumePostCreate()
        }
    }

    /** Called once, after the first resume. */
    open fun onResumePostCreate() {}

    override fun onDestroy() {
        val navigation = App.ctx().navigation
        // The identity check clears the shared navigator only while it is still this activity's
        // own. If a newer activity has set its navigator before this one is destroyed, the newer
        // one stays.
        if (navigator != null && navigation.navigator === navigator) navigation.navigator = null
        super.onDestroy()
    }
}
