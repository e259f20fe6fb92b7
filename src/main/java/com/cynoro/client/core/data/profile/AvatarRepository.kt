package com.cynoro.client.core.data.profile

import com.cynoro.client.core.model.UserId
import kotlinx.coroutines.flow.Flow

/**
 * Source of user avatar images.
 *
 * [observeAvatar] emits the avatar bytes for [userId], or null when the user has
 * no avatar. [version] is the change token the caller holds for the avatar, so a
 * changed image is observed anew instead of served stale.
 */
public interface AvatarRepository {
    /**
     * The same userId with a different version is a separate observation, so pass a new version
     * after the avatar changes.
     */
    public fun observeAvatar(
        userId: UserId,
        version: Long,
    ): Flow<ByteArray?>
}
