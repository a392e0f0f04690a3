/*
 * Hosts the app's main screen: a toolbar with a left navigation drawer, fragment navigation, and
 * prompts that start from onCreate or from view-model events (notification permission, topic
 * change, PBS expiry, app rating). The home button runs whatever Runnable sits in
 * onNavigationIconClickListener: normally toggleMenu, but NavigationIssue swaps it for a back
 * action and a back-arrow icon when a subscreen fragment is shown. Back presses pass through
 * NavigationIssue first, then the drawer, then a press-twice-to-exit rule on LiveFragment. The
 * rate dialog is limited by counters and a version name kept in App.getSettings(), so those values
 * persist between launches.
 */
package com.calravel.pma.feature.main.view

import android.Manifest.permission.POST_NOTIFICATIONS
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.calravel.App
import com.calravel.R
import com.calravel.app.BaseActivity
import com.calravel.commons.extension.android.content.res.Res
import com.calravel.commons.funx.Funx
import com.calravel.databinding.ActivityMainBinding
import com.calravel.model.StationUtils
import com.calravel.pma.core.navigation.AppNavigator
import com.calravel.pma.core.navigation.NavUtils
import com.calravel.pma.core.navigation.NavigationHandler
import com.calravel.pma.core.navigation.NavigationRequest
import com.calravel.pma.core.navigation.NavigationRequests
import com.calravel.pma.core.navigation.PmaMainNavigator
import com.calravel.pma.feature.favorites.view.FavoriteSettingFragment
import com.calravel.pma.feature.helpandsupport.view.HelpAndSupportFragment
import com.calravel.pma.feature.main.presenter.MainActivityViewModel
import com.calravel.pma.feature.main.view.live.LiveFragment
import com.calravel.pma.feature.messaging.view.TopicListFragment
import com.calravel.pma.feature.tutorial.interactor.ShouldShowTutorialUseCase
import com.calravel.pma.feature.tutorial.view.TutorialActivity
import com.calravel.pra.app.notifications.NotificationSettings
import com.calravel.pra.migration.app.MigrationHelper
import com.calravel.rbm.impl.TimeUtils
import com.calravel.utils.DialogUtils
import com.calravel.utils.UpdateChecker
import dagger.hilt.android.AndroidEntryPoint
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@AndroidEntryPoint(BaseActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Lazily filled by navIcon and then reused, so the tinted menu drawable is built only once per
     * activity instance.
     */
    private var navIconDrawable: Drawable? = null
    private var backIconDrawable: Drawable? = null
    @JvmField
    var mDrawerToggle: ActionBarDrawerToggle? = null
    /**
     * Run by onOptionsItemSelected for the home button; it is toggleMenu by default and
     * onBackPressed while a subscreen is shown.
     */
    var onNavigationIconClickListener: Runnable? = null
    lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var vb: ActivityMainBinding
    /**
     * True only during the two-second window after a first back press on LiveFragment; it is
     * cleared when that window ends and in onResume.
     */
    private var waitingForSecondBackPress = false
    private val vm: MainActivityViewModel by viewModels()
    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        setChildSecurityCheckEnabled(false)

        super.onCreate(savedInstanceState)

        // super.onCreate may already have finished the activity, so the layout, drawer and
        // observers are not set up in that case.
        if (isFinishing) return

        vb = ActivityMainBinding.inflate(layoutInflater).apply { setContentView(root) }

        setSupportActionBar(vb.toolbarRoot.toolbar)
        vb.drawerLayout.setDrawerShadow(R.drawable.shadow, Gravity.LEFT)

        val res = resources

        val drawerLayout = vb.drawerLayout
        mDrawerToggle = object : ActionBarDrawerToggle(
            this,
            drawerLayout,
            R.string.ab_navigation_menu_open_cd,
            R.string.ab_navigation_menu_open_cd
        ) {}

        vb.drawerLayout.addDrawerListener(mDrawerToggle!!)
        // The default hamburger animation is turned off so the icon set by setHomeAsUpIndicator is
        // shown instead, and it can be switched between navIcon and backIcon.
        mDrawerToggle!!.isDrawerIndicatorEnabled = false
        onNavigationIconClickListener = Runnable { toggleMenu() }
        mDrawerToggle!!.setHomeAsUpIndicator(navIcon)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setHomeActionContentDescription(R.string.ab_navigation_menu_open_cd)

        // A one-shot flag: the info dialog appears once and the flag is cleared so later creations
        // do not show it again.
        if (StationUtils.isStreamsChanged) {
            DialogUtils.showInfoDialog(this, getString(R.string.streams_updated))
            StationUtils.isStreamsChanged = false
        }

        InAppUpdateHelper.checkForUpdateAvailability(this)
        UpdateChecker.checkVersion(this)

        if (res.getBoolean(R.bool.rateApp)) {
            validateRateAppDialog()
        }

        MigrationHelper.check(this)


        // navigator is a property initializer, so it already exists here; its navigate override
        // clears toolbar custom views and updates NavigationIssue on every request.
        setNavigator(navigator)
        vm.showFcmTopicChangedDialog.observe(this) {
            showFcmTopicChangedDialog()
        }

        vm.showPbsExpirationPrompt.observe(this, ::showPbsExpirationPrompt)
        vm.showNotificationSettingsPrompt.observe(this) {
            showNotificationSettingsPrompt()
        }

        // The launcher is registered during onCreate because activity result launchers must be
        // registered before the activity is started; the result goes back to the view model either
        // way.
        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    vm.onUserAcceptsNotificationPermission()
                } else {
                    vm.onUserDeniesNotificationPermission()
                }
            }
        vm.requestNotificationPermissions.observe(this) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions
            // the request event is ignored.
            if (SDK_INT >= TIRAMISU) {
                requestNotificationPermissionApi33()
            }
        }
    }

    @RequiresApi(TIRAMISU)
    private fun requestNotificationPermissionApi33() {
        // Whether or not a rationale should be shown, the same system dialog is launched; only an
        // already granted permission skips the launch.
        when {
            ContextCompat.checkSelfPermission(
                this,
                POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED -> {
                // Positive Case - Do nothing
            }
            shouldShowRequestPermissionRationale(POST_NOTIFICATIONS) -> {
                // ***Permission Rationale***
                // This is in addition to the check above that means the user doesn't have the requested perm
                requestPermissionLauncher.launch(POST_NOTIFICATIONS)
            }
            else -> {
                // Request the permission - the User will see the system permission dialog
                requestPermissionLauncher.launch(POST_NOTIFICATIONS)
            }
        }
    }


    private fun showFcmTopicChangedDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.messaging_service_topics_changed)
            .setPositiveButton(
                R.string.messaging_service_settings_dlg_button
            ) { dialog, which -> openTopicSetting() }
            .setNegativeButton(R.string.rate_app_select_not_now, null)
            .show()
    }

    private fun openTopicSetting() {
       App.ctx()!!.navigation.router.navigate(TopicListFragment::class.java)
    }

    /**
     * The date is formatted in the long localized style, and the Renew button opens the current or
     * main station's pbsUrl in a view intent.
     */
    internal fun showPbsExpirationPrompt(time: ZonedDateTime) {
        val formattedDate = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).format(time)
        val url = NavUtils.getCurrentOrMainStationProp(getModel()) { it.pbsUrl }
        val uri = Uri.parse(url)
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setMessage(getString(R.string.pbs_mvault_expiration, formattedDate)) /* Message body */
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton("Renew") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
            .show()
    }

    private fun showNotificationSettingsPrompt() {
        NotificationSettings.promptUserToChangeNotificationSettings(this)
    }

    /**
     * Built on first access from ic_action_menu, then tinted by multiplying with the
     * actionbar_icons_navigation color, and cached in navIconDrawable.
     */
    val navIcon: Drawable
        get() {
            val cached = navIconDrawable
            if (cached != null) {
                return cached
            }
            val res = resources
            val drawable = res.getDrawable(R.drawable.ic_action_menu, theme)
            navIconDrawable = drawable
            drawable!!.setColorFilter(
                res.getColor(R.color.actionbar_icons_navigation),
                PorterDuff.Mode.MULTIPLY
            )
            return drawable
        }

    /**
     * Like navIcon but calls mutate() before tinting, so the color filter applies only to this
     * copy and not to other users of the shared drawable state.
     */
    val backIcon: Drawable
        get() {
            val cached = backIconDrawable
            if (cached != null) {
                return cached
            }
            val res = resources
            val drawable = res.getDrawable(R.drawable.abc_ic_ab_back_material, theme)!!
            backIconDrawable = drawable
            drawable.mutate()
                .setColorFilter(res.getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY)
            return drawable
        }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncing after onCreate lets the toggle match the drawer's restored open or closed state.
        mDrawerToggle!!.syncState()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleStartingIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // A back press made before the activity left the foreground no longer counts toward
        // exiting.
        waitingForSecondBackPress = false
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        // Checked on each fragment resume, so the tutorial can be started again whenever the use
        // case returns true.
        if (ShouldShowTutorialUseCase()) {
            val intent = Intent(this@MainActivity, TutorialActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onResumePostCreate() {
        super.onResumePostCreate()
        // Together with onNewIntent, this handles starter options both for the launch intent and
        // for intents sent to an activity that is already running.
        handleStartingIntent(intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Pass any configuration change to the drawer toggle
        mDrawerToggle!!.onConfigurationChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Activate the navigation drawer toggle
        if (item.itemId == android.R.id.home) {
            onNavigationIconClickListener?.run()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Child 0 of the toolbar root is kept as is; at most one extra view sits at index 1, and it is
     * replaced, or only removed when view is null.
     */
    fun setToolbarCustomView(view: View?, layoutParams: FrameLayout.LayoutParams?) {
        val root = vb.toolbarRoot.root
        if (root.childCount > 1) {
            root.removeViewAt(1)
        }
        if (view != null) {
            if (layoutParams != null) {
                root.addView(view, layoutParams)
            } else {
                root.addView(view)
            }
        }
    }

    // todo Replace logic here (lots of shared prefs) with a real class returned by DI
    private fun validateRateAppDialog() {
        // The stored version name is compared with the installed one; a change resets the counter
        // and the last-show time, so rating prompts start again for each new version.
        val appVersion = App.getSettings().getAppVersion()
        val currentVersion = try {
            packageManager
                .getPackageInfo(packageName, 0)
                .versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }

        if (appVersion.equals(currentVersion, ignoreCase = true)) {
            //  old version
            showRateAppDialogIfStartsCountIsOk()
        } else {
            //  app version changed -> enable rate dialog
            App.getSettings().setAppVersion(currentVersion)
            App.getSettings().setRateDialogCounter(0)
            App.getSettings().setRateDialogLastShowTime(System.currentTimeMillis())
        }
    }

    //  -----------------------------------------------------------------------------------------------------------  //
    //  +++ rate dialog logic +++
    private fun showRateAppDialogIfTimeIsOk() {
//  MAX_SHOW_COUNT = 2 => shown at most 2 times
        if (App.getSettings().getRateDialogCounter() < RATE_DIALOG_MAX_SHOW_COUNT) {
            val currentTime = System.currentTimeMillis()
            val lastTime = App.getSettings().getRateDialogLastShowTime()
            if (currentTime - lastTime > TimeUtils.days(7)) {
                App.getSettings().setRateDialogLastShowTime(System.currentTimeMillis())
                App.getSettings()
                    .setRateDialogCounter(App.getSettings().getRateDialogCounter() + 1)
                showRateAppDialog()
            }
        }
    }

    private fun showRateAppDialogIfStartsCountIsOk() {
//  MAX_SHOW_COUNT = 2 => shown at most 2 times
        val counter = App.getSettings().getRateDialogCounter()
        val startsCount = App.getSettings().getStartsCount()
        val threshold = Res.intg(R.integer.rateApp_starts_threshold)
        // The starts needed grow with each show: with a threshold of 10, the first dialog needs
        // more than 10 starts and the second more than 20, and none appears once the counter
        // reaches 2.
        if (counter < RATE_DIALOG_MAX_SHOW_COUNT && startsCount > threshold * (counter + 1)) {
            App.getSettings().setRateDialogLastShowTime(System.currentTimeMillis())
            App.getSettings().setRateDialogCounter(counter + 1)
            showRateAppDialog()
        }
    }

    private fun showRateAppDialog() {
        AlertDialog.Builder(this).apply {
            setTitle(resources.getString(R.string.rate_app_dialog_title))
            setMessage(resources.getString(R.string.rate_app_dialog_description))
            // The dialog cannot be dismissed by back or an outside tap; the user must pick Rate or
            // Not now.
            setCancelable(false)
            setPositiveButton(getString(R.string.rate_app_select_rate_app)) { _, _ ->
                disableRateDialog()
                visitGooglePlay()
            }
            setNegativeButton(getString(R.string.rate_app_select_not_now)) { dialog, _ -> dialog.cancel() }
        }.create().show()
    }

    /**
     * Because the counter is set to the max, only a version change in validateRateAppDialog can
     * enable the dialog again.
     */
    private fun disableRateDialog() {
        // a counter at the max show count keeps the dialog from being shown again
        App.getSettings().setRateDialogCounter(RATE_DIALOG_MAX_SHOW_COUNT)
    }

    private fun visitGooglePlay() {
        try {
            // Opens the store listing through a market URI; when no app handles it,
            // ActivityNotFoundException is caught and only printed.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        // A subscreen consumes the back press first, so the drawer and exit rules below apply only
        // outside subscreens.
        if (navigationIssue.onBackPressed()) return
        if (vb.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            vb.drawerLayout.closeDrawer(Gravity.LEFT)
        } else if (navigator.getLastFragmentClass() == LiveFragment::class.java) {
            // A first press on LiveFragment only arms the flag and shows a toast; a second press
            // within 2000 ms closes the app and finishes the activity.
            if (waitingForSecondBackPress) {
                waitingForSecondBackPress = false
                App.close()
                super.onBackPressed()
            } else {
                waitingForSecondBackPress = true
                // The posted Runnable clears the flag after 2000 ms, which ends the window for the
                // exiting second press.
                Handler().postDelayed({ waitingForSecondBackPress = false }, 2000)
                Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show()
            }
        } else {
            // From any other top fragment, back returns to LiveFragment instead of leaving the
            // activity.
            App.ctx()!!.navigation.router.navigate(LiveFragment::class.java)
        }
    }

    private fun handleStartingIntent(intent: Intent) {
        // The starter options are read from the EXTRA_STARTER_DATA bundle extra and handed on,
        // even when that extra is absent.
        val options = intent.getBundleExtra(EXTRA_STARTER_DATA)
        CloudMessagingNotificationHelper.handleStartingOptions(this, options)
    }

    fun showMenu() {
        vb.drawerLayout.openDrawer(Gravity.LEFT)
    }

    fun closeMenu() {
        vb.drawerLayout.closeDrawer(Gravity.LEFT)
    }

    fun toggleMenu() {
        // isDrawerVisible is also true while the drawer is partly open or sliding, so a tap during
        // that time closes it.
        if (vb.drawerLayout.isDrawerVisible(Gravity.LEFT)) {
            closeMenu()
        } else {
            showMenu()
        }
    }

    val navigationIssue = NavigationIssue()

    /**
     * Runs the normal PmaMainNavigator navigation first, then clears any toolbar custom view for
     * fragment-class requests and lets NavigationIssue update the icon.
     */
    private val navigator: AppNavigator = object : PmaMainNavigator(this) {
        override fun navigate(
            request: NavigationRequest,
            handlers: Map<Class<out NavigationRequest>, NavigationHandler<*>>
        ) {
            super.navigate(request, handlers)
            if (request is NavigationRequests.ByFragmentClass) {
                setToolbarCustomView(null, null)
            }
            navigationIssue.onNavigation(request)
        }
    }

    /**
     * Tracks the subscreen fragments that swap the drawer icon for a back arrow, and restores the
     * menu icon when back leaves them.
     */
    inner class NavigationIssue {
        /**
         * Filled once in init from subScreens, which builds a fresh set on each read.
         */
        var subscreens: Set<Class<out Fragment>>

        fun onNavigation(request: NavigationRequest) {
            // Yields the fragment class only for by-fragment-class requests; other requests give
            // an empty option and leave the icon unchanged.
            val option = Funx.match(request)
                .`is`(NavigationRequests.ByFragmentClass::class.java)
                .yield { anyRequest ->
                    anyRequest.fragmentClass
                }
            option.toJavaOptional()
                .filter { subscreens.contains(it) }
                .ifPresent {
                    // subscreens get a back arrow that leads back out of them
                    mDrawerToggle!!.setHomeAsUpIndicator(backIcon)
                    onNavigationIconClickListener = Runnable { onBackPressed() }
                }
        }

        /**
         * Returns true when the back press was handled: from any subscreen it goes to
         * HelpAndSupportFragment and restores the menu icon and toggle action; otherwise it
         * returns false.
         */
        fun onBackPressed(): Boolean {
            val lastFragmentClass = navigator.getLastFragmentClass()
            return if (subscreens.contains(lastFragmentClass)) {
                App.ctx()!!.navigation.router
                    .navigate(HelpAndSupportFragment::class.java)
                mDrawerToggle!!.setHomeAsUpIndicator(navIcon)
                onNavigationIconClickListener = Runnable { toggleMenu() }
                true
            } else {
                false
            }
        }

        /**
         * Holds the three subscreen classes: favorite settings, topic list and account settings.
         */
        private val subScreens: HashSet<Class<out Fragment>>
            get() {
                val screens = HashSet<Class<out Fragment>>()
                screens.add(FavoriteSettingFragment::class.java)
                screens.add(TopicListFragment::class.java)
                screens.add(AccountSettingsFragment::class.java)
                return screens
            }

        init {
            subscreens = subScreens
        }
    }


    companion object {
        private const val TAG = "MainActivity"
        /**
         * Key for the bundle extra that handleStartingIntent reads from incoming intents.
         */
        val EXTRA_STARTER_DATA = App.keys.extra("STARTER_DATA")
        /**
         * Both rate-dialog checks stop showing once the counter reaches this value, and
         * disableRateDialog sets the counter to it.
         */
        private const val RATE_DIALOG_MAX_SHOW_COUNT = 2
    }
}
