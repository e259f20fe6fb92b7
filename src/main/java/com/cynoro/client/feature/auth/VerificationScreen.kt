/*
 * Shows the outcome of checking an email-verification link. The stateful `VerificationScreen` gets
 * a per-link view model, collects its UI state and passes it, with the view model's continue and
 * retry handlers, to the stateless overload. That overload draws one layout for each status. Every
 * way out of the screen goes through `onContinue`. Keeping the UI stateless lets the preview at
 * the end render it with fixed state and no-op callbacks.
 */
package com.cynoro.client.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.data.session.VerificationLink
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * The email-verification landing screen for [link]. The view model is keyed by the link's id, so a
 * new link gets a fresh view model, which receives the link's token as its parameter.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun VerificationScreen(link: VerificationLink) {
    val viewModel = koinViewModel<VerificationViewModel>(
        key = "verification-${link.id}",
        parameters = { parametersOf(link.token) },
    )
    // `by` delegation means each new state triggers recomposition. `collectAsStateWithLifecycle`
    // pauses collection while the lifecycle is below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // System-back leaves the screen the same way the on-screen "continue" buttons do.
    BackHandler(onBack = viewModel::onContinue)
    // All callbacks point at the view model, so the UI below holds no logic of its own beyond
    // picking labels.
    VerificationScreen(uiState = uiState, onContinue = viewModel::onContinue, onRetry = viewModel::onRetry)
}

/**
 * Stateless form of the screen, driven only by `uiState` and the two callbacks. The preview calls
 * it directly.
 */
@Composable
fun VerificationScreen(
    uiState: VerificationUiState,
    onContinue: () -> Unit,
    onRetry: () -> Unit,
) {
    // For example, `loggedIn = true` gives "Done", and `loggedIn = false` gives "Continue to
    // login". Only the VERIFIED branch uses this label.
    val leaveCta = if (uiState.loggedIn) "Done" else "Continue to login"
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (uiState.status) {
                // This branch has no buttons, so while verifying the user can leave only through
                // the system back handler in the stateful overload.
                VerificationStatus.VERIFYING -> {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text("Verifying your email…")
                }
                VerificationStatus.VERIFIED -> {
                    Message("✓ You're verified", "Your account is ready.")
                    Button(onClick = onContinue) { Text(leaveCta) }
                }
                VerificationStatus.LINK_INVALID -> {
                    Message(
                        "Link expired or already used",
                        "This link has expired or was already used. If you've verified already, just log in.",
                    )
                    // Uses the same `loggedIn` check as `leaveCta` but falls back to "Back to
                    // login" instead.
                    Button(onClick = onContinue) { Text(if (uiState.loggedIn) "Done" else "Back to login") }
                }
                // This is the only status that calls `onRetry`. It also keeps a secondary text
                // button that leaves through `onContinue`.
                VerificationStatus.UNREACHABLE -> {
                    Message(
                        "Couldn't reach the server",
                        "Check your connection and try again — the link still works.",
                    )
                    Button(onClick = onRetry) { Text("Try again") }
                    TextButton(onClick = onContinue) { Text("Back to login") }
                }
            }
        }
    }
}

@Composable
private fun Message(title: String, body: String) {
    Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
    Spacer(Modifier.height(8.dp))
    Text(body, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center,
        modifier = Modifier.widthIn(max = 360.dp))
    Spacer(Modifier.height(24.dp))
}

/**
 * Previews the VERIFYING state inside the app theme, with no-op callbacks.
 */
@Preview
@Composable
private fun VerificationScreenPreview() {
    CynoroTheme {
        VerificationScreen(
            uiState = VerificationUiState(status = VerificationStatus.VERIFYING),
            onContinue = {},
            onRetry = {},
        )
    }
}
