/*
 * Picks the top-level screen from the session state exposed by AppViewModel and overlays a
 * verification screen while an email verification link is pending. The surfaced variant hosts that
 * same content inside a full-size Material Surface.
 */
package com.cynoro.client

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.feature.auth.AuthScreen
import com.cynoro.client.feature.auth.VerificationScreen
import com.cynoro.client.navigation.AppShell
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

object AppContent {
    /**
     * Both flows are collected with lifecycle awareness, so a new session or pending-link value
     * recomposes this lambda.
     */
    internal val sessionContent: @Composable () -> Unit = {
        val viewModel = koinViewModel<AppViewModel>()
        val session by viewModel.session.collectAsStateWithLifecycle()
        val verificationLink by koinInject<EmailVerification>().pending.collectAsStateWithLifecycle()
        when (session) {
            // Loading shows LoadingScreen instead of the login or logged-in screens.
            SessionState.Loading -> LoadingScreen()
            SessionState.LoggedOut -> AuthScreen()
            is SessionState.LoggedIn -> AppShell()
        }
        // A pending verification link is shown on top of the current screen.
        verificationLink?.let { pending ->
            VerificationScreen(pending)
        }
    }

    /**
     * Passes sessionContent itself as the Surface content, so both variants show the same screens.
     */
    internal val surfacedSessionContent: @Composable () -> Unit = {
        Surface(modifier = Modifier.fillMaxSize(), content = sessionContent)
    }
}
