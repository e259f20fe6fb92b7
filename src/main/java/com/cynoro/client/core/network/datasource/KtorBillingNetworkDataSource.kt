/*
 * Wraps three billing POST endpoints on the shared client, each following the same fixed sequence:
 * send, check the status, then decode. Failures are sorted by stage. Send errors become Network, a
 * non-2xx status is mapped by toApiError, and a decode error on a 2xx becomes Unexpected. No state
 * is held besides the client.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.model.PremiumPlan
import com.cynoro.client.core.network.dto.CheckoutRequestBody
import com.cynoro.client.core.network.dto.LinkResponseBody
import com.cynoro.client.core.network.dto.PremiumStatusBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * [BillingNetworkDataSource] backed by a Ktor [HttpClient]:
 * suspending calls, [ApiError] exceptions, CancellationException propagates,
 * response DTOs decoded ONLY in success branches.
 */
class KtorBillingNetworkDataSource(
    private val client: HttpClient,
) : BillingNetworkDataSource {

    override suspend fun startTrial(): PremiumStatusBody {
        val response = try {
            client.post("/me/trial")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }

        // isSuccess accepts only 200 to 299, so a 404 or 500 goes to toApiError without decoding.
        return if (response.status.isSuccess()) {
            try {
                // The decode target comes from the return type, here PremiumStatusBody.
                response.body()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 2xx whose body cannot be decoded counts as Unexpected, not Network, since the
                // server did answer.
                throw ApiError.Unexpected(e)
            }
        } else {
            throw response.toApiError()
        }
    }

    override suspend fun checkout(plan: PremiumPlan): LinkResponseBody {
        val response = try {
            client.post("/billing/checkout") {
                // The chosen plan travels in the request body; the path stays fixed.
                setBody(CheckoutRequestBody(plan = plan))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }

        return if (response.status.isSuccess()) {
            try {
                response.body()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiError.Unexpected(e)
            }
        } else {
            throw response.toApiError()
        }
    }

    override suspend fun portal(): LinkResponseBody {
        val response = try {
            client.post("/billing/portal")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }

        return if (response.status.isSuccess()) {
            try {
                response.body()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiError.Unexpected(e)
            }
        } else {
            // The same status mapping as the other two calls applies to portal errors.
            throw response.toApiError()
        }
    }
}
