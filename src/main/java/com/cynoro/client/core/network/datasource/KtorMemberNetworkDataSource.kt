/*
 * Wraps an HttpClient to fetch the members of a list, change a member's role and remove a member,
 * so that failures surface only as ApiError or as a rethrown cancellation. Each method runs the
 * same three stages: send the request, turn a non-success status into an error through toApiError,
 * then decode the body. A failure while sending becomes ApiError.Network, and a failure while
 * decoding becomes ApiError.Unexpected. CancellationException is rethrown at both stages so
 * coroutine cancellation still propagates.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.ChangeMemberRoleRequestBody
import com.cynoro.client.core.network.dto.MemberResponseBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

class KtorMemberNetworkDataSource(
    private val client: HttpClient,
) : MemberNetworkDataSource {

    override suspend fun getMembers(listId: String): List<MemberResponseBody> {
        val response = try {
            client.get(path(listId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }

        // Non-success statuses are converted before decoding, so an error response is never parsed
        // as member data.
        if (!response.status.isSuccess()) throw response.toApiError()

        return try {
            response.body<List<MemberResponseBody>>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun changeMemberRole(
        listId: String,
        userId: String,
        body: ChangeMemberRoleRequestBody,
    ): MemberResponseBody {
        val response = try {
            client.patch(path(listId, userId)) {
                setBody(body)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }

        if (!response.status.isSuccess()) throw response.toApiError()

        return try {
            response.body<MemberResponseBody>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun removeMember(
        listId: String,
        userId: String,
    ) {
        val response = try {
            client.delete(path(listId, userId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }

        if (!response.status.isSuccess()) throw response.toApiError()

        return try {
            // Decoding still runs even though no payload is expected, so a failure here surfaces
            // as Unexpected.
            response.body<Unit>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    private fun path(listId: String) = "/lists/$listId/members"

    /**
     * For example, listId "a" and userId "b" give "/lists/a/members/b".
     */
    private fun path(
        listId: String,
        userId: String,
    ) = "${path(listId)}/$userId"
}
