package com.cynoro.client.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.cynoro.client.feature.home.HomeRoute
import com.cynoro.client.feature.lists.ListsRoute
import com.cynoro.client.feature.settings.SettingsRoute
import kotlin.reflect.KClass

/**
 * A top-level navigation target: its route, the route's class, a label, an icon and an
 * optional shortcut hint.
 */
internal enum class TopLevelDestination(
    val route: Any,
    val routeClass: KClass<*>,
    val label: String,
    val icon: ImageVector,
    /** Bare key hint shown after the modifier (e.g. `"1…9"`, `","`), or null when there is none. */
    val shortcut: String? = null,
) {
    /**
     * No hint is shown here, and toShortcut has no binding that leads to HOME.
     */
    HOME(
        route = HomeRoute,
        routeClass = HomeRoute::class,
        label = "Home",
        icon = Icons.Outlined.Home,
    ),
    /**
     * The hint covers the whole bookmark range of Ctrl/Cmd+1 to 9, rendered by shortcutLabel as
     * "⌘1…9" or "Ctrl+1…9".
     */
    LISTS(
        route = ListsRoute,
        routeClass = ListsRoute::class,
        label = "Lists",
        icon = Icons.Outlined.Checklist,
        shortcut = "1…9",
    ),
    /**
     * Matches Key.Comma in toShortcut, which fires Shortcut.Settings.
     */
    SETTINGS(
        route = SettingsRoute,
        routeClass = SettingsRoute::class,
        label = "Settings",
        icon = Icons.Outlined.Settings,
        shortcut = ",",
    ),
}
