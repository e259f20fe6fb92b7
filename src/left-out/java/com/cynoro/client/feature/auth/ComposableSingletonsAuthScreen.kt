/*
 * Holds composable lambdas in one object so each is created once and reused: a back-to-login label
 * for a row slot, and the register form with an existing-account message wrapped in a Surface.
 */
package com.cynoro.client.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAuthScreenKt {
  /**
   * Has RowScope as its receiver, so it can only fill a slot that supplies a row.
   */
  internal val lambda2120254965: @Composable RowScope.() -> Unit = {
    Text(text = "Back to login")
  }

  /**
   * The body reads lambda114614543 only when it runs, after the object is fully initialized, so
   * the later declaration is already set by then.
   */
  internal val lambda56546038: @Composable () -> Unit = {
    Surface(content = ComposableSingletonsAuthScreenKt.lambda114614543)
  }

  // Register form showing the existing-account message, with no-op callbacks.
  internal val lambda114614543: @Composable () -> Unit = {
    AuthScreen(state = AuthUiState(mode = AuthFormMode.REGISTER, email = "alice@example.com",
        info = "An account with this email already exists."), onModeChanged = {  }, onEmailChanged = {  }, onUsernameChanged = {  }, onPasswordChanged = {  }, onSubmit = {  }, onContinueAsAdmin = {  })
  }
}
