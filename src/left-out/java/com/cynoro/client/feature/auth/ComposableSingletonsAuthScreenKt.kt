/*
 * Holds composable lambdas as stored values so each is created once and reused. The two label
 * lambdas have a RowScope receiver and just show fixed text. The preview chain runs from
 * lambda_authSurfacePreview, which wraps lambda_authScreenContent in a Material3 Surface. That
 * content lambda renders AuthScreen in register mode with an error message and callbacks that do
 * nothing.
 */
package com.cynoro.client.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambdas shared by AuthScreen: button labels and the register-error preview.
internal object ComposableSingletonsAuthScreenKt {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this lambda can be
     * passed straight in as a button's content.
     */
    internal val lambda_forgotPasswordButtonText: @Composable RowScope.() -> Unit = {
        Text("Forgot password?")
    }

    internal val lambda_backToLoginButtonText: @Composable RowScope.() -> Unit = {
        Text("Back to login")
    }

    internal val lambda_authScreenContent: @Composable () -> Unit = {
        val registerState: AuthUiState = AuthUiState(
            mode = AuthFormMode.REGISTER,
            email = "alice@example.com",
            errorMessage = "An account with this email already exists."
        )
        val privacyUrl: String = "https://cynoro.example.com/privacy"
        val termsUrl: String = "https://cynoro.example.com/terms"
        val onEmailChange: (String) -> Unit = {}
        val onPasswordChange: (String) -> Unit = {}
        val onConfirmPasswordChange: (String) -> Unit = {}
        val onModeChange: (AuthFormMode) -> Unit = {}
        val onSubmit: () -> Unit = {}
        val onForgotPassword: () -> Unit = {}
        AuthScreen(
            state = registerState,
            termsUrl = termsUrl,
            privacyUrl = privacyUrl,
            onEmailChange = onEmailChange,
            onPasswordChange = onPasswordChange,
            onConfirmPasswordChange = onConfirmPasswordChange,
            onModeChange = onModeChange,
            onSubmit = onSubmit,
            onForgotPassword = onForgotPassword
        )
    }

    /**
     * Surface gives the screen a themed background and content colour, with the screen lambda
     * passed as its content slot.
     */
    internal val lambda_authSurfacePreview: @Composable () -> Unit = {
        Surface(
            content = lambda_authScreenContent
        )
    }
}
