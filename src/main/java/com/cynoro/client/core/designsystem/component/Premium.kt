package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Whether the user has Cynoro Premium; null while nothing has been provided.
 * UI asks this instead of reading flags directly.
 */
val LocalHasPremium = compositionLocalOf<Boolean?> { null }

/** Opens the Premium page from deep in the UI (e.g. the sheet's CTA). */
val LocalOpenPremium = staticCompositionLocalOf { {} }

/** Would using this need Premium? True for free users only. */
@Composable
@ReadOnlyComposable
fun needsPremium(): Boolean = LocalHasPremium.current == false

/**
 * The one treatment for anything Premium-gated: option labels in menus, the badge after
 * section/header titles, sheet headlines. Small, accent-colored, square — a stamp.
 */
@Composable
fun PremiumStamp(modifier: Modifier = Modifier, text: String = "Premium") {
    // Text and border share one color so the stamp reads as a single mark.
    val accent = MaterialTheme.colorScheme.primary
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = accent,
        modifier = modifier
            .border(width = 1.dp, color = accent, shape = RoundedCornerShape(3.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
    )
}

/**
 * The soft wall shown for something that needs Premium — title, value, price,
 * one CTA, nothing more.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PremiumSheet(onDismiss: () -> Unit) {
    // Read here, outside the sheet content, so the remembered CTA lambda below is keyed on the
    // current value.
    val openPremium = LocalOpenPremium.current
    // Swiping down or tapping the scrim calls onDismiss. The caller must stop showing this sheet
    // there, or it stays open.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text("Cynoro Premium", style = MaterialTheme.typography.headlineSmall)
                // Sits top-aligned beside the headline, the same badge used after section titles.
                PremiumStamp()
            }
            Text(
                "Unlimited Lists of your own, sharing them with others, repeating Items and 5 GB for attachments.",
            )
            Text("€2.99 a month or €19.99 a year, with a 14-day free trial — no card needed.")
            Text(
                "Cynoro is ad-free and paid for by its users. Premium is how you support it.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Keyed on both callbacks so the lambda is rebuilt only when one of them changes.
                // The sheet is dismissed first, then the Premium page opens.
                FilledTonalButton(onClick = remember(onDismiss, openPremium) {
                    { onDismiss(); openPremium() }
                }) { Text("See Premium") }
                // Only dismisses; it never opens the Premium page.
                TextButton(onClick = onDismiss) { Text("Not now") }
            }
        }
    }
}
