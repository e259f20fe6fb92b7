/*
 * Compose UI for a two-step password reset: the user requests an emailed code, then enters that
 * code with a new password. PasswordResetFields draws the fields for the current step from a
 * PasswordResetUiState and passes each edit and submit to PasswordResetViewModel handlers.
 * ChangePasswordSection shows these fields in a dialog with the email fixed to the signed-in one,
 * and ForgotPasswordScreen shows them in an AuthCard with a full-width submit button. Apart from
 * the dialog's open flag, all state is read from the view model, so step, canRequestCode, canReset
 * and isSubmitting decide which controls appear and whether they are enabled.
 */
package com.cynoro.client.feature.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

/** Password-reset form fields, shared by forgot-password and the signed-in settings. */
@Composable
fun PasswordResetFields(
    uiState: PasswordResetUiState,
    actions: PasswordResetViewModel,
) {
    Column {
        when (uiState.step) {
            PasswordResetStep.EMAIL -> {
                // A locked email cannot be edited, so this branch shows only the text.
                // ChangePasswordSection sets locked through onStart.
                if (uiState.emailLocked) {
                    Text("We'll email a one-time code to ${uiState.email}. It's valid for 10 minutes.")
                } else {
                    Text(
                        "Enter your account's email, and we'll send you a one-time code. " +
                            "It's valid for 10 minutes.",
                    )
                    Spacer(Modifier.height(12.dp))
                    val emailFocus = remember { FocusRequester() }
                    // No FormField entries are passed here, unlike the code step, so
                    // canRequestCode is the only input given to submitOrFocusMissing.
                    val requestCode: () -> Unit = {
                        submitOrFocusMissing(
                            canSubmit = uiState.canRequestCode,
                            onSubmit = { actions.onRequestCode() },
                        )
                    }
                    // The same requestCode lambda goes to both enterField and enterActions, so
                    // each route passes through the one canRequestCode check.
                    OutlinedTextField(
                        value = uiState.email,
                        onValueChange = actions::onEmailChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .enterField(emailFocus, requestCode)
                            .semantics { contentType = ContentType.EmailAddress },
                        label = { Text("Email") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = enterActions(requestCode),
                        singleLine = true,
                    )
                }
            }

            // Everything for the code step, including its own focus handling, lives in
            // CodeStepFields.
            PasswordResetStep.CODE -> CodeStepFields(uiState, actions)

            // DONE draws nothing here. ChangePasswordSection shows its own done text instead of
            // calling this, while ForgotPasswordScreen still calls it and keeps its submit button.
            PasswordResetStep.DONE -> Unit
        }

        // The error is drawn below whatever the current step shows, including DONE.
        uiState.errorMessage?.let { message ->
            Spacer(Modifier.height(12.dp))
            Text(message, color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun CodeStepFields(
    uiState: PasswordResetUiState,
    actions: PasswordResetViewModel,
) {
    // Remembering the requesters keeps the same instances across recompositions, so each one stays
    // tied to the field it was attached to.
    val codeFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    // Each FormField pairs a field with a flag that is true when that field blocks a reset. If
    // CODE_LENGTH matches the 6 digits the text promises, a 5-digit code sets the first flag, and
    // a password shorter than MIN_PASSWORD_LENGTH sets the second.
    val submit: () -> Unit = {
        submitOrFocusMissing(
            canSubmit = uiState.canReset,
            onSubmit = { actions.onReset() },
            FormField(codeFocus, uiState.code.length != PasswordResetUiState.CODE_LENGTH),
            FormField(passwordFocus, uiState.newPassword.length < PasswordResetUiState.MIN_PASSWORD_LENGTH),
        )
    }
    Column {
        Text("If an account uses ${uiState.email}, we've sent it a 6-digit code.")
        Spacer(Modifier.height(12.dp))
        // No keyboardActions is given, so the IME Next key falls to Compose's default handling,
        // while enterField still receives submit.
        OutlinedTextField(
            value = uiState.code,
            onValueChange = actions::onCodeChange,
            modifier = Modifier
                .fillMaxWidth()
                .enterField(codeFocus, submit),
            label = { Text("Code") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Next,
            ),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // Only this field binds submit to the IME Done action, through enterActions.
        OutlinedTextField(
            value = uiState.newPassword,
            onValueChange = actions::onNewPasswordChange,
            modifier = Modifier
                .fillMaxWidth()
                .enterField(passwordFocus, submit)
                .semantics { contentType = ContentType.NewPassword },
            label = { Text("New password") },
            supportingText = { Text("At least 8 characters") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = enterActions(submit),
            singleLine = true,
        )
        // Sending another code reuses onRequestCode from the code step. The button is disabled
        // while a request is in flight.
        TextButton(
            onClick = { actions.onRequestCode() },
            enabled = !uiState.isSubmitting,
        ) { Text("Send another code") }
        // Switching email is offered only when the email is not locked, so the change-password
        // dialog stays on the signed-in address.
        if (!uiState.emailLocked) {
            TextButton(
                onClick = { actions.onChangeEmail() },
                enabled = !uiState.isSubmitting,
            ) { Text("Use another email") }
        }
    }
}

/** Password-change section for the signed-in settings screen; the button is disabled without a signed-in email. */
@Composable
fun ChangePasswordSection(
    viewModel: PasswordResetViewModel = koinViewModel(key = "change-password"),
) {
    // Both flows are collected with lifecycle awareness, so collection stops while the owner is
    // below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val signedInEmail by viewModel.signedInEmail.collectAsStateWithLifecycle()
    // The open flag lives only in this composition, not in the view model.
    var isOpen by remember { mutableStateOf(false) }

    // onStart runs before the dialog opens, so each opening starts from the signed-in email.
    // orEmpty only satisfies the type, because the button is disabled while signedInEmail is null.
    TextButton(
        onClick = {
            viewModel.onStart(email = signedInEmail.orEmpty(), locked = true)
            isOpen = true
        },
        enabled = signedInEmail != null,
    ) { Text("Change password") }

    if (isOpen) {
        // Dismissing is ignored while isSubmitting, so the dialog cannot be closed with a request
        // still running.
        val close: () -> Unit = { if (!uiState.isSubmitting) isOpen = false }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                when (uiState.step) {
                    PasswordResetStep.EMAIL ->
                        SubmitButton("Send code", uiState.canRequestCode, uiState.isSubmitting, onClick = {
                            viewModel.onRequestCode()
                        })

                    PasswordResetStep.CODE ->
                        SubmitButton("Set password", uiState.canReset, uiState.isSubmitting, onClick = {
                            viewModel.onReset()
                        })

                    // In DONE the confirm slot only closes the dialog and calls nothing on the
                    // view model.
                    PasswordResetStep.DONE ->
                        TextButton(onClick = close) { Text("Done") }
                }
            },
            dismissButton = {
                if (uiState.step != PasswordResetStep.DONE) {
                    // Cancel is hidden in DONE, where the Done button already closes the dialog.
                    TextButton(onClick = close, enabled = !uiState.isSubmitting) { Text("Cancel") }
                }
            },
            title = {
                Text(
                    if (uiState.step == PasswordResetStep.DONE) {
                        "Password changed"
                    } else {
                        "Change password"
                    },
                )
            },
            text = {
                if (uiState.step == PasswordResetStep.DONE) {
                    // This text reports sign-out of other devices. Nothing in this composable
                    // performs it.
                    Text("Every other device you were signed in on has been signed out.")
                } else {
                    PasswordResetFields(uiState, viewModel)
                }
            },
        )
    }
}

/** Forgot-password screen for a signed-out user. */
@Composable
fun ForgotPasswordScreen(
    viewModel: PasswordResetViewModel,
    onBack: () -> Unit,
) {
    // Only uiState is read here, because this screen never locks the email.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    AuthCard {
        Text("Reset password", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(16.dp))
        PasswordResetFields(uiState, viewModel)
        Spacer(Modifier.height(20.dp))
        // Any step other than EMAIL takes the reset label, flag and handler.
        val submitLabel = if (uiState.step == PasswordResetStep.EMAIL) {
            "Send code"
        } else {
            "Set password and log in"
        }
        val canSubmit = if (uiState.step == PasswordResetStep.EMAIL) {
            uiState.canRequestCode
        } else {
            uiState.canReset
        }
        // Both DONE and CODE fall to onReset here. The step is read when clicked, from this
        // composition's state.
        val onSubmit = {
            if (uiState.step == PasswordResetStep.EMAIL) viewModel.onRequestCode()
            else viewModel.onReset()
        }
        // Spinner, label and enabled state are all driven by the values chosen above.
        SubmitButton(submitLabel, canSubmit, uiState.isSubmitting, onSubmit, Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        // Going back is blocked while a request is running.
        TextButton(onClick = onBack, enabled = !uiState.isSubmitting) { Text("Back to login") }
    }
}

/**
 * Clicks are accepted according to enabled alone, which callers take from canRequestCode or
 * canReset. isSubmitting only changes what the button shows.
 */
@Composable
private fun SubmitButton(
    label: String,
    enabled: Boolean,
    isSubmitting: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
    ) {
        // While submitting, a 20dp spinner replaces the label inside the button.
        if (isSubmitting) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text(label)
        }
    }
}
