package com.calravel.pma.core.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.calravel.App
import com.calravel.model.Model
import com.calravel.pma.feature.main.view.SegmentDetailsActivity
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.VisualAd

/**
 * A marker type: navigators and handlers dispatch on the request's concrete class.
 */
interface NavigationRequest

object NavigationRequests {
    @JvmStatic
    fun intent(intent: Intent): NavigationRequest = IntentRequest(intent)

    /**
     * The fragment class needs a no-argument constructor, because PmaMainNavigator creates it by
     * reflection.
     */
    class ByFragmentClass(val fragmentClass: Class<out Fragment>) : NavigationRequest

    class IntentRequest(val intent: Intent) : NavigationRequest
}

/**
 * Registered in the handlers map under the request class it takes.
 */
fun interface NavigationHandler<T> {
    fun handle(request: T)
}

interface AppNavigator {
    /** The class of the fragment shown in the main content, null when none is shown yet. */
    fun getLastFragmentClass(): Class<*>?

    /** A handler registered for the request's class takes it; otherwise the navigator's own handling. */
    fun navigate(request: NavigationRequest, handlers: Map<Class<out NavigationRequest>, NavigationHandler<*>>)
}

/** The app's navigation: the navigator of the current main screen, and the router that drives it. */
class Navigation {
    /**
     * Null until a main screen sets itself; until then, router calls are dropped.
     */
    var navigator: AppNavigator? = null
    val router = Router()

    inner class Router {
        // Passes no handlers, so the navigator's own handling always applies here.
        fun navigate(cls: Class<out Fragment>) {
            navigator?.navigate(NavigationRequests.ByFragmentClass(cls), emptyMap())
        }
    }
}

object NavUtils {
    /** The prop of the current station, or of the primary station when the current one has none. */
    @JvmStatic
    fun getCurrentOrMainStationProp(model: Model, prop: (Station) -> String?): String? =
        model.currentStation?.let(prop) ?: model.primaryStation?.let(prop)
}

/**
 * Outside an Activity, starting an activity needs FLAG_ACTIVITY_NEW_TASK. The flag goes on a copy,
 * so the caller's intent is left unchanged.
 */
fun Context.performNavigation(request: NavigationRequest) {
    // Fragment requests go through the app-wide router, whatever this context is.
    when (request) {
        is NavigationRequests.IntentRequest -> startActivity(
            if (this is Activity) request.intent
            else Intent(request.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        is NavigationRequests.ByFragmentClass -> App.ctx().navigation.router.navigate(request.fragmentClass)
    }
}

/** Opens a news item: ads in the browser, anything else in the segment details screen. */
fun handleSegmentClick(context: Context, stationLayout: StationLayout, item: SegmentShortInfo) {
    // Ads open their url outside the app, through ACTION_VIEW.
    val intent = if (item is VisualAd.AdShortInfo) {
        Intent(Intent.ACTION_VIEW, Uri.parse(item.url))
    } else {
        // Items without a full segment get one built from their short fields.
        val segment = item.segment ?: Segment().apply {
            title = item.title
            url = item.url
            imageUrl = item.imageUrl
        }
        // Runs before the arguments are built, so whatever it sets on the segment travels in the
        // intent.
        SegmentDetailsActivity.resolveDisplayStyle(segment, stationLayout)
        SegmentDetailsActivity.Arguments(segment).toIntent()
    }
    context.performNavigation(NavigationRequests.intent(intent))
}
