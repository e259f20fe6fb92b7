package com.cynoro.client.core.data.profile

import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.model.Profile
import kotlinx.coroutines.flow.Flow

/**
 * User profile and avatar self-service, including account deletion.
 */
public interface ProfileRepository {

    /** Current profile and its updates. */
    public fun observeProfile(): Flow<Profile?>

    /** Reloads the profile. */
    public suspend fun refresh(): Result<Unit>

    /**
     * Uploads [photo] as the avatar.
     */
    public suspend fun uploadPhoto(photo: PickedFile): Result<Unit>

    /**
     * Removes the avatar.
     */
    public suspend fun removePhoto(): Result<Unit>

    /**
     * Deletes the user's account, confirmed with [password].
     */
    public suspend fun deleteAccount(password: String): Result<Unit>

    /**
     * The limit is reachable as ProfileRepository.MAX_PHOTO_BYTES without an instance. 5 * 1024 *
     * 1024 = 5,242,880 bytes, and the L suffix makes the product a Long.
     */
    public companion object {
        /** Largest avatar file size, in bytes (5 MiB). */
        public const val MAX_PHOTO_BYTES: Long = 5 * 1024 * 1024L
    }
}

/**
 * Whether [this] is the upload-side rejection that means the chosen photo is
 * unacceptable and the user should pick another: either a
 * [PhotoTooLargeException], or a [DataError.Rejected] with the
 * `UNSUPPORTED_IMAGE_TYPE` / `AVATAR_TOO_LARGE` code. A rejection with any other
 * code, or any other error, is not a refusal.
 */
public fun Throwable.isRefusedPhoto(): Boolean =
    when (this) {
        is PhotoTooLargeException -> true
        is DataError.Rejected -> code in setOf("UNSUPPORTED_IMAGE_TYPE", "AVATAR_TOO_LARGE")
        else -> false
    }
