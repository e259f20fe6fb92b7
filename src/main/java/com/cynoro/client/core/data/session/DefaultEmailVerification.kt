package com.cynoro.client.core.data.session

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.network.datasource.AuthNetworkDataSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update

/**
 * [EmailVerification] over [AuthNetworkDataSource]. Holds the one [VerificationLink] awaiting
 * action in [pending] and exposes [verify] for the step that consumes the raw token. [close]
 * drops a consumed link and, on success, emits [verified].
 */
class DefaultEmailVerification(
    private val network: AuthNetworkDataSource,
) : EmailVerification {
    private val _pending = MutableStateFlow<VerificationLink?>(null)
    override val pending: StateFlow<VerificationLink?> = _pending

    // Counter giving each newly-opened link a distinct id, so a new opening never equals an earlier one.
    private var openings = 0L

    /**
     * One buffer slot with DROP_OLDEST means tryEmit never fails. With no collector, the signal is
     * lost.
     */
    private val _verified = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val verified: Flow<Unit> = _verified.asSharedFlow()

    override fun open(token: String) {
        // Re-opening the same token keeps the existing link and id, so pending emits nothing new.
        // A different token gets a fresh id.
        _pending.update { current ->
            if (current?.token == token) current else VerificationLink(token = token, id = ++openings)
        }
    }

    override suspend fun verify(token: String): Result<VerificationOutcome> =
        try {
            val ok = network.verifyEmail(token)
            Result.success(if (ok) VerificationOutcome.VERIFIED else VerificationOutcome.LINK_INVALID)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override fun close(token: String, verified: Boolean) {
        // Clears only if the pending link is still this token, so a newer link opened during
        // verify survives.
        _pending.update { if (it?.token == token) null else it }
        if (verified) _verified.tryEmit(Unit)
    }
}
