package com.cynoro.client.feature.auth

/**
 * Result of verifying the link token, independent of session state. [VERIFYING] while the verify
 * call runs; [VERIFIED] once it succeeds; [LINK_INVALID] for an invalid link;
 * [UNREACHABLE] when the verify call failed (retryable).
 */
enum class VerificationStatus {
  /**
   * Initial value, and set again at the start of every retry.
   */
  VERIFYING,
  VERIFIED,
  LINK_INVALID,
  UNREACHABLE,
}
