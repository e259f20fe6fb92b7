package com.cynoro.client.core.data.session

/**
 * An email-verification link handed in via [EmailVerification.open], awaiting consumption.
 * [id] is a counter minted per new opening, so a link opened again after being closed
 * differs in value from the earlier one even with the same [token].
 */
data class VerificationLink(val token: String, val id: Long)
