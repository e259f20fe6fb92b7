/*
 * Renders the settings "About & legal" block: a heading, buttons that open the changelog and each
 * legal page, and a centred card with the app name, the current version and an optional update
 * button. AboutSection gets LegalLinks and AppUpdates from Koin, collects the update state in a
 * lifecycle-aware way, and hands its values to VersionCard. VersionCard holds no state of its own.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.data.legal.LegalLinks
import com.cynoro.client.core.data.legal.LegalPage
import com.cynoro.client.core.data.legal.appPageUrl
import com.cynoro.client.core.data.update.AppUpdates
import com.cynoro.client.core.designsystem.component.CynoroMark
import com.cynoro.client.core.designsystem.theme.LocalIsDarkTheme
import com.cynoro.client.core.model.AppVersion
import org.koin.compose.koinInject

/**
 * Only the height of the mark is fixed here.
 */
private val MARK_HEIGHT = 32.dp

/**
 * The default parameters come from Koin, so previews or tests can pass their own instances. The
 * section emits its children with no wrapper, so they lay out inside the caller's container.
 */
@Composable
fun AboutSection(
    legalLinks: LegalLinks = koinInject(),
    appUpdates: AppUpdates = koinInject(),
) {
    val uriHandler = LocalUriHandler.current
    // The dark-theme flag goes into every appPageUrl call, so each URL is built for the current
    // theme.
    val isDark = LocalIsDarkTheme.current
    // Current version and any available update come from the shared AppUpdates state.
    val update by appUpdates.state.collectAsStateWithLifecycle()

    SectionHeading("About & legal")
    Column {
        TextButton(
            onClick = { uriHandler.openUri(appPageUrl(legalLinks.changelog, isDark)) },
        ) { Text("Changelog") }

        // Adds one button per LegalPage entry, in declaration order, so a new entry gets a button
        // with no change here.
        LegalPage.entries.forEach { page ->
            TextButton(
                onClick = { uriHandler.openUri(appPageUrl(legalLinks.url(page), isDark)) },
            ) { Text(page.title) }
        }
    }

    // The click handler reads downloadUrl from the state captured in the latest recomposition.
    VersionCard(
        current = update.current,
        newer = update.newerVersion,
        onUpdate = { uriHandler.openUri(update.downloadUrl) },
    )
}

/**
 * Takes plain values and a callback, so it can be shown without AppUpdates.
 */
@Composable
fun VersionCard(
    current: AppVersion,
    newer: AppVersion?,
    onUpdate: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CynoroMark(Modifier.height(MARK_HEIGHT))
                Text(
                    "Cynoro",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // The version text comes from AppVersion's string form.
                Text(
                    "Version $current",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A null newer means no update, so no button is shown.
                if (newer != null) {
                    FilledTonalButton(
                        onClick = onUpdate,
                        modifier = Modifier.padding(top = 8.dp),
                    ) { Text("Update to $newer") }
                }
            }
        }
    }
}
