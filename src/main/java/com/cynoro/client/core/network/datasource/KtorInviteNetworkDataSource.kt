/*
 * Maps each invite operation to one HTTP request on the injected Ktor client and wraps every
 * request in apiCall, with the method's return type as its type argument. Paths under
 * /lists/{listId} act on one list's invites, while paths under /me act on the caller's own
 * invites.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.InviteRequestBody
import com.cynoro.client.core.network.dto.InviteResponseBody
import com.cynoro.client.core.network.dto.ListResponseBody
import com.cynoro.client.core.network.error.apiCall
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/** Ktor-backed invite API calls. */
class KtorInviteNetworkDataSource(private val client: HttpClient) : InviteNetworkDataSource {

    override suspend fun createInvite(listId: String, body: InviteRequestBody): InviteResponseBody =
        apiCall { client.post("/lists/$listId/invites") { setBody(body) } }

    override suspend fun getListInvites(listId: String): List<InviteResponseBody> =
        apiCall { client.get("/lists/$listId/invites") }

    override suspend fun revokeInvite(listId: String, inviteId: String) {
        // The explicit Unit type argument is needed because a block body gives apiCall no expected
        // type to infer from.
        apiCall<Unit> { client.delete("/lists/$listId/invites/$inviteId") }
    }

    override suspend fun getMyInvites(): List<InviteResponseBody> =
        apiCall { client.get("/me/invites") }

    /**
     * Accepting yields a ListResponseBody rather than an invite.
     */
    override suspend fun acceptInvite(inviteId: String): ListResponseBody =
        apiCall { client.post("/me/invites/$inviteId/accept") }

    override suspend fun declineInvite(inviteId: String) {
        // Declining uses POST on a decline sub-path, not DELETE as revokeInvite does, and likewise
        // discards the response as Unit.
        apiCall<Unit> { client.post("/me/invites/$inviteId/decline") }
    }
}
