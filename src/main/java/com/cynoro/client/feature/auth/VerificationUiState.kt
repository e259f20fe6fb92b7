package com.cynoro.client.feature.auth

/**
 * These defaults are the seed shown before the first combined emission arrives.
 */
data class VerificationUiState(
  val status: VerificationStatus = VerificationStatus.VERIFYING,
  // Whether the visiting user is already logged in. A separate axis from [status] rather than a
  // VerificationStatus value; it is taken as-is from [SessionState].
  val loggedIn: Boolean = false,
)
