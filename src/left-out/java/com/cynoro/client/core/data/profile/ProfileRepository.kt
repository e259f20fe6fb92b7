package com.cynoro.client.core.data.profile

import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.model.Profile
import kotlin.Result
import kotlinx.coroutines.flow.Flow

/**
 * The shared handle for the signed-in user's profile.
 */
public interface ProfileRepository {
    public fun observeProfile(): Flow<Profile?>

    /**
     * Fetches the latest profile from the service.
     */
    public suspend fun refresh(): Result<Unit>

    /**
     * Replaces the own-user profile photo with [photo].
     */
    public suspend fun uploadPhoto(photo: PickedFile): Result<Unit>

    /**
     * Deletes the own-user profile photo.
     */
    public suspend fun removePhoto(): Result<Unit>

    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes. It is a Long so it compares directly with byte sizes.
     */
    public companion object {
        /**
         * Client-side photo cap: 5 MiB.
         */
        public const val MAX_PHOTO_BYTES: Long = 5L * 1024L * 1024L
    }
}
