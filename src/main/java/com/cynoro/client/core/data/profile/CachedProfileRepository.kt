/*
 * Keeps a local copy of the signed-in user's profile in step with the server. Each call that
 * returns the user record passes it to store, which writes four key/value rows, and observeProfile
 * rebuilds a Profile from those rows whenever the settings table changes. Every public operation
 * runs its body inside dataResult, which produces the returned Result. deleteAccount only calls
 * the network and leaves the cached rows untouched.
 */
package com.cynoro.client.core.data.profile

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.error.dataResult
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.Profile
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.ProfileNetworkDataSource
import com.cynoro.client.core.network.dto.MeResponseBody
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Profile repository: fetches the signed-in user's profile from the network and caches
 * the snapshot in the settings table under [USER_ID]/[EMAIL]/[DISPLAY_NAME]/[AVATAR_VERSION]
 * ([observeProfile] reads it). The settings table holds at most one signed-in user's
 * profile at a time — each stored response simply overwrites it.
 */
class CachedProfileRepository(
    private val network: ProfileNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : ProfileRepository {
    /**
     * Re-queries the whole settings table on any change to it, including unrelated keys, and emits
     * null until a user id row exists.
     */
    override fun observeProfile(): Flow<Profile?> =
        database.settingsQueries
            .selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.associate { it.key to it.settingValue }.toProfile() }

    override suspend fun refresh(): Result<Unit> =
        dataResult {
            val me = network.getMe()
            store(me)
        }

    override suspend fun uploadPhoto(photo: PickedFile): Result<Unit> {
        // 5 MiB upload limit
        if (photo.sizeBytes > ProfileRepository.MAX_PHOTO_BYTES) {
            // Rejected before the file's bytes are read or any request is sent.
            return Result.failure(PhotoTooLargeException())
        }
        return dataResult {
            val me = network.uploadAvatar(photo.name, photo.contentType, photo.readBytes())
            store(me)
        }
    }

    override suspend fun removePhoto(): Result<Unit> =
        dataResult {
            network.removeAvatar()
            // The response of removeAvatar is not used; fetching the user again gives the snapshot
            // that gets stored.
            val me = network.getMe()
            store(me)
            // Cached avatar rows are removed only after the new snapshot has been stored, so they
            // remain if an earlier step throws.
            withContext(ioDispatcher) {
                database.avatarsQueries.deleteForUser(me.id)
            }
        }

    override suspend fun deleteAccount(password: String): Result<Unit> =
        dataResult {
            network.deleteAccount(password)
        }

    private suspend fun store(me: MeResponseBody) {
        withContext(ioDispatcher) {
            // All four upserts commit together, so readers see either the whole old snapshot or
            // the whole new one.
            database.transaction {
                val settings = database.settingsQueries
                settings.upsert(USER_ID, me.id)
                settings.upsert(EMAIL, me.email)
                settings.upsert(DISPLAY_NAME, me.displayName)
                // A null version is stored as NONE, which toLongOrNull reads back as null, so "no
                // avatar" survives the round trip, while 7 comes back as 7.
                settings.upsert(AVATAR_VERSION, me.avatarVersion?.toString() ?: NONE)
            }
        }
    }

    private fun Map<String, String>.toProfile(): Profile? {
        // Without a user id there is no profile; missing email or name become empty strings.
        val userId = this[USER_ID] ?: return null
        return Profile(
            userId = UserId(userId),
            email = this[EMAIL].orEmpty(),
            displayName = this[DISPLAY_NAME].orEmpty(),
            avatarVersion = this[AVATAR_VERSION]?.toLongOrNull(),
        )
    }

    private companion object {
        const val USER_ID = "profile.userId"
        const val EMAIL = "profile.email"
        const val DISPLAY_NAME = "profile.displayName"
        const val AVATAR_VERSION = "profile.avatarVersion"
        const val NONE = "none"
    }
}
