/*
 * Shows the Premium settings section: the first overload collects PremiumUiState from
 * PremiumViewModel, asks it to refresh on each resume, opens any pending link and then reports it
 * opened. It hands the state and the ViewModel's actions to the stateless overload. That overload
 * picks the heading, border, notes and buttons from status.kind, billingAvailable, sandbox and
 * trialAvailable, then shows any error. summary and date turn a PremiumStatus into its one-line
 * text.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.designsystem.theme.LocalIsDarkTheme
import com.cynoro.client.core.designsystem.theme.cynoroColors
import com.cynoro.client.core.model.PremiumKind
import com.cynoro.client.core.model.PremiumPlan
import com.cynoro.client.core.model.PremiumStatus
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.viewmodel.koinViewModel

/** Premium-szekció: a [PremiumViewModel] állapotát és eseményeit köti a felülethez. */
@Composable
fun PremiumSection(viewModel: PremiumViewModel = koinViewModel()) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current
    val isDark = LocalIsDarkTheme.current

    // Visszatéréskor (onResume) frissít; pause-kor / dispose-kor nincs teendő.
    LifecycleResumeEffect(viewModel) {
        viewModel.onResume()
        onPauseOrDispose { }
    }

    // A megnyitandó linket megnyitja, majd jelzi a ViewModelnek, hogy ürítse.
    LaunchedEffect(uiState.linkToOpen) {
        // The effect is keyed on linkToOpen, so it runs again only when that value changes.
        // Clearing the link through onLinkOpened returns the key to null, which lets a later
        // request for the same URL change the key and open it again.
        uiState.linkToOpen?.let {
            uriHandler.openUri(it)
            viewModel.onLinkOpened()
        }
    }

    // The subscribe callback passes the isDark value read during this composition along with the
    // chosen plan, so the ViewModel learns the current theme at the moment of the tap.
    PremiumSection(
        uiState = uiState,
        onStartTrial = viewModel::onStartTrial,
        onSubscribe = { plan -> viewModel.onSubscribe(plan, isDark) },
        onManage = viewModel::onManage,
    )
}

/** Állapotfüggő Premium-szekció. Állapot nélkül kimarad a teljes szekció (nincs árva cím). */
@Composable
fun PremiumSection(
    uiState: PremiumUiState,
    onStartTrial: () -> Unit,
    onSubscribe: (PremiumPlan) -> Unit,
    onManage: () -> Unit,
) {
    val status = uiState.status ?: return
    // Only TRIAL and ACTIVE count as premium here. PAST_DUE gets no crown in the heading and no
    // gold border, even though it still gets the manage button below.
    val isPremium = status.kind in setOf(PremiumKind.TRIAL, PremiumKind.ACTIVE)
    val premiumGold = MaterialTheme.cynoroColors.premiumGold

    SectionHeading(if (isPremium) "👑 Cynoro Premium" else "Cynoro Premium")
    Column(
        // Előfizetői (Trial/Active) állapotban a szekció köré premium-arany keret
        // kerül, hogy ránézésre is elüljön a közönséges szekcióktól.
        modifier = if (isPremium) {
            Modifier
                .fillMaxWidth()
                .border(2.dp, premiumGold, RoundedCornerShape(8.dp))
                .padding(16.dp)
        } else {
            // A plain Modifier leaves non-premium states without full width, padding or border, so
            // the content sits flush like other sections.
            Modifier
        },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(summary(status))
        if (status.kind == PremiumKind.FREE) {
            // Tárgyilagos termék-magyarázat — mit kap a Premium.
            Text(
                text = "Unlimited Lists, sharing, repeating Items and 5 GB for attachments. " +
                    "Cynoro is ad-free and paid for by its users.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The testing note appears only when billing is available, so a sandbox flag on its own
        // never shows it.
        if (status.billingAvailable && status.sandbox) {
            Text(
                text = "Premium is in testing; no real payments yet.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The trial button depends only on trialAvailable, not on kind or billingAvailable, so
            // it can sit next to the subscribe buttons.
            if (status.trialAvailable) {
                // Every action button here uses the same isWorking flag, so all of them are
                // disabled together while that flag is set.
                FilledTonalButton(onClick = onStartTrial, enabled = !uiState.isWorking) {
                    Text("Start Premium trial")
                }
            }
            // Free ÉS trial állapot is kap előfizetői gombokat; Active/PastDue csak a kezelőt.
            if (status.billingAvailable && status.kind in setOf(PremiumKind.FREE, PremiumKind.TRIAL)) {
                OutlinedButton(
                    onClick = { onSubscribe(PremiumPlan.MONTHLY) },
                    enabled = !uiState.isWorking,
                ) {
                    Text("Subscribe monthly")
                }
                OutlinedButton(
                    onClick = { onSubscribe(PremiumPlan.YEARLY) },
                    enabled = !uiState.isWorking,
                ) {
                    Text("Subscribe yearly")
                }
            }
            // Together with the check above, each kind gets at most one group of billing buttons.
            // With billing available, FREE and TRIAL get both subscribe buttons and ACTIVE and
            // PAST_DUE get only the manage button. With billing unavailable, there are no billing
            // buttons at all.
            if (status.billingAvailable && status.kind in setOf(PremiumKind.ACTIVE, PremiumKind.PAST_DUE)) {
                OutlinedButton(onClick = onManage, enabled = !uiState.isWorking) {
                    Text("Manage subscription")
                }
            }
        }
        uiState.errorMessage?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * The when covers every PremiumKind without an else branch, so adding a kind makes this stop
 * compiling until it has its own text.
 */
private fun summary(status: PremiumStatus): String = when (status.kind) {
    PremiumKind.FREE -> "Free: up to 5 Lists of your own."
    PremiumKind.TRIAL -> "Free trial until ${date(status.until)}."
    PremiumKind.PAST_DUE -> "Payment problem: update your payment method to keep Premium."
    PremiumKind.ACTIVE -> {
        // Any plan other than YEARLY, null included, is shown as "monthly".
        val plan = if (status.plan == PremiumPlan.YEARLY) "yearly" else "monthly"
        // endsAtPeriodEnd decides the wording: true reads "until" because it ends, false reads
        // "renews" on the same date.
        if (status.endsAtPeriodEnd) {
            "Premium ($plan) until ${date(status.until)}."
        } else {
            "Premium ($plan), renews ${date(status.until)}."
        }
    }
}

/**
 * The instant is converted to a calendar date in the device's current time zone and printed by
 * LocalDate.toString in year-month-day form. A null until gives a dash, for example "Free trial
 * until —.".
 */
private fun date(instant: Instant?): String = if (instant != null) {
    instant.toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
} else {
    "—"
}
