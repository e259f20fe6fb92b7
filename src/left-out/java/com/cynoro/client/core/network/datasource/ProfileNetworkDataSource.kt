/*
 * Declares suspend calls for the current user's profile and avatar image; an avatar upload answers
 * with the refreshed profile body.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.MeResponseBody

interface ProfileNetworkDataSource {
    suspend fun getMe(): MeResponseBody
    suspend fun uploadAvatar(
        fileName: String,
        contentType: String?,
        content: ByteArray,
    ): MeResponseBody

    suspend fun removeAvatar()
    suspend fun downloadAvatar(userId: String): ByteArray
}
