package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.Invite
import kotlin.Result
import kotlinx.coroutines.flow.Flow

/**
 * Reads list invitations and accepts or declines them.
 *
 * Kept separate from [ListRepository].
 */
public interface InvitationRepository {
    /** Reactive list invitations. */
    public fun observeInvitations(): Flow<List<Invite>>

    /** Re-syncs the invitation set from the service. */
    public suspend fun refresh(): Result<Unit>

    /** Accepts [invite]. */
    public suspend fun accept(invite: Invite): Result<Unit>

    /** Declines [invite]. */
    public suspend fun decline(invite: Invite): Result<Unit>
}
