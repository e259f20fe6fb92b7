/*
 * Suspending network calls for list invites: calls scoped by list id create, list and revoke them,
 * while accepting and declining need only the invite id.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.InviteRequestBody
import com.cynoro.client.core.network.dto.InviteResponseBody
import com.cynoro.client.core.network.dto.ListResponseBody

interface InviteNetworkDataSource {
    suspend fun createInvite(listId: String, body: InviteRequestBody): InviteResponseBody
    suspend fun getListInvites(listId: String): List<InviteResponseBody>
    suspend fun revokeInvite(listId: String, inviteId: String)
    suspend fun getMyInvites(): List<InviteResponseBody>
    /**
     * Answers with a ListResponseBody rather than an invite body.
     */
    suspend fun acceptInvite(inviteId: String): ListResponseBody
    suspend fun declineInvite(inviteId: String)
}
