/*
 * Renders the sign-in and registration UI, switching to a password-reset flow or a
 * check-your-email page when needed. The stateful AuthScreen collects the view model's state,
 * builds the terms and privacy URLs, and passes both with view-model callbacks into the stateless
 * overload, which draws the page from that state alone. A saved local flag decides whether the
 * reset flow replaces the form; pressing Back or its back action clears the flag. In the form,
 * Enter on any field goes through one shared handler that either submits or moves focus to the
 * first field still flagged as missing.
 */
package com.cynoro.client.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withLink
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.data.legal.LegalLinks
import com.cynoro.client.core.data.legal.LegalPage
import com.cynoro.client.core.data.legal.appPageUrl
import com.cynoro.client.core.designsystem.component.CynoroMark
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import com.cynoro.client.core.designsystem.theme.LocalIsDarkTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Upper bound only: on screens narrower than this plus the card's 24dp padding, the column just
 * fills the available width.
 */
private val AUTH_MAX_WIDTH = 400.dp
private val LOGO_HEIGHT = 36.dp

/**
 * Login/register screen; shows the forgot-password flow instead while a reset is in progress.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AuthScreen(
    viewModel: AuthViewModel = koinViewModel(),
    resetViewModel: PasswordResetViewModel = koinViewModel(key = "forgot-password"),
    legalLinks: LegalLinks = koinInject(),
) {
    // Collection pauses while the lifecycle is below STARTED, so the UI does not take state
    // updates while in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val isDark = LocalIsDarkTheme.current
    // Local (not VM) state for whether the forgot-password flow is showing.
    var resetting by rememberSaveable { mutableStateOf(false) }

    // The early return keeps the form out of composition while resetting, and the BackHandler is
    // registered only in this branch, so system Back closes the reset flow instead of leaving the
    // screen.
    if (resetting) {
        BackHandler { resetting = false }
        ForgotPasswordScreen(
            viewModel = resetViewModel,
            onBack = { resetting = false },
        )
        return
    }

    // Both legal URLs are rebuilt from LegalLinks and the current dark-theme flag on each
    // recomposition. The forgot-password callback passes the trimmed typed email to the reset view
    // model before setting the flag, so the reset flow already has it when it first composes.
    AuthScreen(
        uiState = uiState,
        termsUrl = appPageUrl(legalLinks.url(LegalPage.TERMS), isDark),
        privacyUrl = appPageUrl(legalLinks.url(LegalPage.PRIVACY), isDark),
        onEmailChange = viewModel::onEmailChange,
        onPasswordChange = viewModel::onPasswordChange,
        onDisplayNameChange = viewModel::onDisplayNameChange,
        onSwitchMode = viewModel::onSwitchMode,
        onSubmit = viewModel::onSubmit,
        onBackToLogin = viewModel::onBackToLogin,
        onResendVerification = viewModel::onResendVerification,
        onForgotPassword = {
            resetViewModel.onStart(uiState.email.trim())
            resetting = true
        },
    )
}

/**
 * Stateless overload that draws only from uiState and callbacks, which lets previews render it.
 * With a null terms or privacy URL, the consent note is not shown.
 */
@Composable
fun AuthScreen(
    uiState: AuthUiState,
    termsUrl: String? = null,
    privacyUrl: String? = null,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onDisplayNameChange: (String) -> Unit,
    onSwitchMode: (AuthFormMode) -> Unit,
    onSubmit: () -> Unit,
    onBackToLogin: () -> Unit,
    onResendVerification: () -> Unit = {},
    onForgotPassword: () -> Unit = {},
) {
    // A pending verification email takes precedence over the form mode, so neither login nor
    // register fields are drawn until the user goes back to login.
    val pendingEmail = uiState.pendingVerificationEmail
    if (pendingEmail != null) {
        PendingVerification(pendingEmail, uiState, onBackToLogin, onResendVerification)
        return
    }

    // This one flag selects the submit label, the forgot-password link, the consent note and the
    // target of the mode toggle.
    val isRegisterMode = uiState.mode == AuthFormMode.REGISTER
    AuthCard {
        // Brand: the mark plus wordmark, even while signed out.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the height is fixed, so the mark's width follows from its own aspect ratio.
            CynoroMark(Modifier.height(LOGO_HEIGHT))
            Spacer(Modifier.width(12.dp))
            Text("Cynoro", style = MaterialTheme.typography.headlineMedium)
        }
        Spacer(Modifier.height(24.dp))

        AuthFields(uiState, onEmailChange, onPasswordChange, onDisplayNameChange, onSubmit)

        // Reset is offered only in login mode, since it applies to an existing account.
        if (!isRegisterMode) {
            TextButton(onClick = onForgotPassword) { Text("Forgot password?") }
        }

        FormError(uiState, onResendVerification)

        Spacer(Modifier.height(20.dp))
        FilledTonalButton(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            enabled = uiState.canSubmit,
        ) {
            // The spinner replaces the label while a submit is running. Whether the button is
            // enabled still comes only from canSubmit.
            if (uiState.isSubmitting) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(if (isRegisterMode) "Register" else "Log in")
            }
        }

        // Consent notice under the primary action.
        if (isRegisterMode && termsUrl != null && privacyUrl != null) {
            // Both URLs must be non-null. The stateless defaults (as in the preview) leave this
            // note and its spacer out.
            Spacer(Modifier.height(12.dp))
            ConsentNote(termsUrl = termsUrl, privacyUrl = privacyUrl)
        }

        Spacer(Modifier.height(12.dp))
        // Always switches to the other mode, e.g. REGISTER sends LOGIN.
        TextButton(
            onClick = { onSwitchMode(if (isRegisterMode) AuthFormMode.LOGIN else AuthFormMode.REGISTER) },
        ) {
            Text(
                if (isRegisterMode) "Already have an account? Log in"
                else "New here? Create an account",
            )
        }
    }
}

/** The credential fields with form-local "Enter advances" wiring. */
@Composable
private fun AuthFields(
    uiState: AuthUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onDisplayNameChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    val isRegisterMode = uiState.mode == AuthFormMode.REGISTER
    // The requesters are remembered so each one stays bound to the same field across
    // recompositions; the Enter handler moves focus through them.
    val displayNameFocus = remember { FocusRequester() }
    val emailFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    // Enter submits when the form is complete, otherwise focuses the first missing field.
    val onEnter: () -> Unit = remember(uiState, isRegisterMode, onSubmit) { {
        // The handler is rebuilt whenever uiState, the mode or onSubmit changes, so it always
        // checks current values. Fields are listed in screen order. Because && binds tighter than
        // ||, the password is flagged when it is blank, or in register mode when it is too short.
        // Example: registering with name and email filled and password "abc" flagged too short,
        // only the password field is missing.
        submitOrFocusMissing(
            canSubmit = uiState.canSubmit,
            onSubmit = onSubmit,
            fields = arrayOf(
                FormField(displayNameFocus, isRegisterMode && uiState.displayName.isBlank()),
                FormField(emailFocus, uiState.email.isBlank()),
                FormField(
                    passwordFocus,
                    uiState.password.isBlank() || isRegisterMode && uiState.passwordTooShort,
                ),
            ),
        )
    } }

    // The display-name field exists only in register mode. Its missing flag is false in login
    // mode, so the Enter handler never targets the absent field.
    if (isRegisterMode) {
        AuthTextField(
            uiState.displayName,
            onDisplayNameChange,
            "Display name",
            AuthField.DisplayName,
            Modifier.enterField(displayNameFocus, onEnter),
        )
        Spacer(Modifier.height(12.dp))
    }
    AuthTextField(
        uiState.email,
        onEmailChange,
        "Email",
        AuthField.Email,
        Modifier.enterField(emailFocus, onEnter),
    )
    Spacer(Modifier.height(12.dp))
    // The AuthField variant changes with the mode, so registering and logging in get different
    // keyboard and autofill semantics on the same text.
    AuthTextField(
        uiState.password,
        onPasswordChange,
        "Password",
        if (isRegisterMode) AuthField.NewPassword else AuthField.Password,
        Modifier.enterField(passwordFocus, onEnter),
        onDone = onEnter, // Last field: Done on the software keyboard runs the Enter handling too.
        supportingText = if (isRegisterMode && uiState.passwordTooShort) {
            "At least 8 characters"
        } else {
            // A null hint means the field gets no supporting-text slot at all.
            null
        },
    )
}

/** Centred, width-bounded column a full-page auth flow sits in. */
@Composable
internal fun AuthCard(content: @Composable ColumnScope.() -> Unit) {
    // The box takes the whole screen inset by 24dp and centres the column, which takes full width
    // up to AUTH_MAX_WIDTH.
    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = AUTH_MAX_WIDTH).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            content = content,
        )
    }
}

/** A labelled auth field with the per-field keyboard semantics from [AuthField]. */
@Composable
private fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    field: AuthField,
    modifier: Modifier = Modifier,
    onDone: () -> Unit = {},
    supportingText: String? = null,
) {
    // All text behaviour comes from the AuthField value: masking when isPassword, capitalization,
    // keyboard type and IME action. Autocorrect is off for every field. A content type is set for
    // autofill only when the field defines one.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        supportingText = supportingText?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (field.isPassword) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        keyboardOptions = KeyboardOptions(
            capitalization = field.capitalization,
            autoCorrectEnabled = false,
            keyboardType = field.keyboardType,
            imeAction = field.imeAction,
        ),
        keyboardActions = enterActions(onDone),
        modifier = modifier.fillMaxWidth()
            .semantics { field.autofill?.let { contentType = it } },
    )
}

/**
 * Replaces the form once an email needs verifying: it names the address, offers a resend and
 * returns to login through onBackToLogin.
 */
@Composable
private fun PendingVerification(
    email: String,
    uiState: AuthUiState,
    onBackToLogin: () -> Unit,
    onResendVerification: () -> Unit,
) {
    AuthCard {
        Text("Check your email", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        Text("We sent a verification link to $email. Verify it, then log in.")
        ResendVerification(
            uiState = uiState,
            onResendVerification = onResendVerification,
            label = "Didn't get it? Send it again",
        )
        Spacer(Modifier.height(20.dp))
        FilledTonalButton(onClick = onBackToLogin) { Text("Back to log in") }
    }
}

/** The failure message plus the resend affordance the error makes useful. */
@Composable
private fun FormError(uiState: AuthUiState, onResendVerification: () -> Unit) {
    // The spacer is drawn only with a message, so no gap is left when there is no error.
    uiState.errorMessage?.let { message ->
        Spacer(Modifier.height(12.dp))
        Text(text = message, color = MaterialTheme.colorScheme.error)
    }
    // Inside the form, the resend button and its info message appear only when the state allows a
    // resend.
    if (uiState.canResendVerification) {
        ResendVerification(uiState, onResendVerification)
    }
}

@Composable
private fun ResendVerification(
    uiState: AuthUiState,
    onResendVerification: () -> Unit,
    label: String = "Send the verification email again",
) {
    Spacer(Modifier.height(8.dp))
    // Disabled while a resend is running so repeated taps cannot start a second send. A spinner
    // replaces the label meanwhile.
    TextButton(onClick = onResendVerification, enabled = !uiState.isResending) {
        if (uiState.isResending) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            Text(label)
        }
    }
    // The info message sits under the resend button in both places it is used. In the form, that
    // means it shows only when canResendVerification holds.
    uiState.infoMessage?.let { message ->
        Text(text = message, style = MaterialTheme.typography.bodySmall)
    }
}

/** Consent disclosure with links to the terms and privacy pages. */
@Composable
private fun ConsentNote(
    termsUrl: String,
    privacyUrl: String,
) {
    // Links take the theme's primary colour, which sets them apart from the surrounding
    // onSurfaceVariant text.
    val linkStyle = TextLinkStyles(style = SpanStyle(color = MaterialTheme.colorScheme.primary))
    // Only the words "terms" and "privacy policy" carry URL annotations. Tapping one opens its URL
    // through the composition's UriHandler.
    val annotated =
        buildAnnotatedString {
            append("By registering you agree to the ")
            withLink(LinkAnnotation.Url(url = termsUrl, styles = linkStyle)) { append("terms") }
            append(" and the ")
            withLink(LinkAnnotation.Url(url = privacyUrl, styles = linkStyle)) { append("privacy policy") }
            append(".")
        }
    Text(
        text = annotated,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Register-mode preview with no legal URLs, so it shows the display-name field and mode toggle but
 * omits the consent note and the forgot-password link.
 */
@Preview
@Composable
private fun AuthScreenRegisterPreview() {
    CynoroTheme {
        AuthScreen(
            uiState = AuthUiState(
                mode = AuthFormMode.REGISTER,
                email = "alex@example.com",
                password = "secret12",
                displayName = "Alex",
            ),
            onEmailChange = {},
            onPasswordChange = {},
            onDisplayNameChange = {},
            onSwitchMode = {},
            onSubmit = {},
            onBackToLogin = {},
        )
    }
}
