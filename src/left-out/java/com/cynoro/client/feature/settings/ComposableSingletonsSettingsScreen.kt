/*
 * Holds composable lambdas as values created once inside a single object: settings section bodies,
 * a settings top bar, logout texts, row-scoped labels, and a SettingsScreen call with fixed state.
 * The Function0 entries take no receiver, while the RowScope entries need a row receiver to run.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.cynoro.client.core.designsystem.component.AppTopBar

/**
 * Shared composable lambdas used by the settings screen.
 */
internal object `ComposableSingletons$SettingsScreenKt` {
internal val `lambda$516647504`: @Composable Function0<Unit> = {
}
internal val `lambda$-1880943306`: @Composable Function0<Unit> = {
    AboutSection()
}
internal val `lambda$1551719829`: @Composable Function0<Unit> = {
    PremiumSection()
}
internal val `lambda$689415668`: @Composable Function0<Unit> = {
    DailyDigestSection()
}
internal val `lambda$-1216242432`: @Composable Function0<Unit> = {
}
internal val `lambda$-1563478820`: @Composable Function0<Unit> = {
}
internal val `lambda$73796882`: @Composable Function0<Unit> = {
}
internal val `lambda$1226713964`: @Composable Function0<Unit> = {
}
internal val `lambda$223634618`: @Composable Function0<Unit> = {
    AppTopBar(title = "Settings")
}
/**
 * These labels can only be invoked with a RowScope receiver, so each Text sits inside row content.
 */
internal val `lambda$981551133`: @Composable RowScope.() -> Unit = {
    Text("Log out")
}
internal val `lambda$566699459`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
internal val `lambda$501421150`: @Composable Function0<Unit> = {
    Text("Log out?")
}
internal val `lambda$-2097370916`: @Composable RowScope.() -> Unit = {
    Text("See what uses your storage")
}
internal val `lambda$-990776611`: @Composable RowScope.() -> Unit = {
    Text("Show the tour again")
}
// Settings screen with no-op callbacks.
internal val `lambda$671989260`: @Composable Function0<Unit> = @Composable {
    // The named state argument is followed by positional ones, which Kotlin allows only if state
    // is SettingsScreen's first parameter; the later lambdas and UrgencyActions bind by position.
    SettingsScreen(
        state = SettingsUiState(isMetric = true),
        { _, _ -> },
        {},
        {},
        {},
        UrgencyActions({}, {}, {}),
    )
}
}
