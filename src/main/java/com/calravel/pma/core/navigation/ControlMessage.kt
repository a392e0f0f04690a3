/*
 * A kotlinx-serializable message holding optional text, a link and display controls; every field
 * has a default, so keys absent from the input decode without error.
 */
package com.calravel.pma.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ControlMessage(
    val body: String? = null,
    val controls: Controls? = null,
    val messageLink: String? = null,
    val title: String? = null,
) {
    @Serializable
    data class Controls(
        val displayFeature: List<String> = listOf(),
        val displayStyle: String? = null,
        val selectDisplayMethod: DisplayMethod? = null,
        val selectNavigation: String? = null,
    )

    /**
     * Picks how the message is shown.
     */
    enum class DisplayMethod {
        InAppDescription,
        InAppLink,
        InBrowserLink,
        InNewsRiverLink
    }
}
