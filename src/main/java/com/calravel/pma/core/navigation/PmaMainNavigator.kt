/*
 * Implements AppNavigator for one FragmentActivity. navigate gives a request to a handler
 * registered for its exact class; otherwise it shows a fragment in content_frame or starts an
 * activity. The class of the shown fragment is cached in shownClass. It is filled lazily from the
 * fragment manager and updated by show, so asking again for the class already shown creates no new
 * fragment.
 */
package com.calravel.pma.core.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.calravel.R
import com.calravel.pma.feature.main.view.MainActivity

/** Shows fragments in the activity's R.id.content_frame and starts activities for intents. */
open class PmaMainNavigator(private val activity: FragmentActivity) : AppNavigator {
    private var shownClass: Class<*>? = null

    /**
     * A new navigator starts with nothing cached, so the first call asks the fragment manager what
     * content_frame holds. Once the result is non-null, it is returned without asking again.
     */
    override fun getLastFragmentClass(): Class<*>? {
        if (shownClass == null) {
            shownClass = activity.supportFragmentManager.findFragmentById(R.id.content_frame)?.javaClass
        }
        return shownClass
    }

    override fun navigate(request: NavigationRequest, handlers: Map<Class<out NavigationRequest>, NavigationHandler<*>>) {
        // Handlers are looked up by the request's exact runtime class, so a handler registered for
        // a supertype does not match.
        @Suppress("UNCHECKED_CAST")
        val handler = handlers[request.javaClass] as NavigationHandler<NavigationRequest>?
        when {
            handler != null -> handler.handle(request)
            request is NavigationRequests.ByFragmentClass -> {
                show(request.fragmentClass)
                (activity as? MainActivity)?.closeMenu()
            }
            request is NavigationRequests.IntentRequest -> activity.startActivity(request.intent)
        }
    }

    private fun show(cls: Class<out Fragment>) {
        if (getLastFragmentClass() == cls) return
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, cls.getDeclaredConstructor().newInstance())
            .commitNowAllowingStateLoss()
        shownClass = cls
    }
}
