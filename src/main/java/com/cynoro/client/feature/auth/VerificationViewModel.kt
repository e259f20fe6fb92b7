package com.cynoro.client.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.session.VerificationOutcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Verifies the given token as soon as it is created and exposes the result together with the
 * current login state.
 *
 * Verification and login are separate axes: login is read from [SessionManager] and surfaced
 * as-is, never derived from the verification result.
 *
 * [status] is retained so a failed verify call ([VerificationStatus.UNREACHABLE]) can be retried
 * in place via [onRetry], and is set to [VerificationStatus.VERIFYING] while a retry is in flight.
 * [onContinue] closes the verification for the token, reporting whether it was verified.
 */
class VerificationViewModel(
  private val token: String,
  private val verification: EmailVerification,
  sessionManager: SessionManager
) : ViewModel() {

  private val status = MutableStateFlow(VerificationStatus.VERIFYING)

  /**
   * Eagerly starts collecting at creation, so session changes are tracked even with no UI
   * subscriber.
   */
  val uiState: StateFlow<VerificationUiState> =
    combine(status, sessionManager.state) { status, session ->
    VerificationUiState(
      status = status,
      loggedIn = session is SessionState.LoggedIn,
    )
    }
      .stateIn(viewModelScope, SharingStarted.Eagerly, VerificationUiState())

  init {
    // Runs after status is initialised above; moving it earlier would write to an unset field.
    verify()
  }

  fun onRetry() = verify()

  fun onContinue() {
    // Reads status at call time: closing while verifying or after a failure reports not verified.
    verification.close(token, status.value == VerificationStatus.VERIFIED)
  }

  private fun verify() {
    // Set before launching so a retry shows VERIFYING immediately.
    status.value = VerificationStatus.VERIFYING
    viewModelScope.launch {
      // Retries don't cancel an earlier call; whichever finishes last sets status.
      status.value = verification.verify(token)
        .fold<VerificationStatus, VerificationOutcome>(
          { outcome: VerificationOutcome ->
            when (outcome) {
              VerificationOutcome.VERIFIED -> VerificationStatus.VERIFIED
              VerificationOutcome.LINK_INVALID -> VerificationStatus.LINK_INVALID
            }
          },
          { _: Throwable -> VerificationStatus.UNREACHABLE }
        )
    }
  }
}
