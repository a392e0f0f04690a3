/*
 * Service locator handing out one lazily made ConfigurationRepo and a new preroll use case per
 * call.
 */
package com.calravel.pma._refactoring

import com.calravel.pma.feature.main.interactor.ConfigurationRepo
import com.calravel.pma.feature.player.preroll.SendAnalyticOnPrerollUseCase

/** Service locator for code that is not injected. */
object Dependencies {
    /**
     * by lazy is synchronized by default, so simultaneous first calls still create one repository.
     */
    private val configurationRepo by lazy { ConfigurationRepo() }

    @JvmStatic
    fun get(): Dependencies = this

    fun configurationProvider(): ConfigurationRepo = configurationRepo

    fun useCaseSendAnalyticOnPrerollUseCase(): SendAnalyticOnPrerollUseCase = SendAnalyticOnPrerollUseCase()
}
