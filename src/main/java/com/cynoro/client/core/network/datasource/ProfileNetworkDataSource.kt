/*
 * Suspending contract for profile calls: fetching it, uploading or removing an avatar, downloading
 * a user's avatar bytes (nullable), and deleting the account.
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

    suspend fun downloadAvatar(userId: String): ByteArray?

    suspend fun deleteAccount(password: String)
}
