package com.cynoro.client.core.designsystem.component

import androidx.compose.runtime.Composable

/**
 * Supplies avatar image bytes at composition time.
 */
interface AvatarImages {
    /**
     * The avatar of [userId] at [avatarVersion], or null when there is no image to show.
     */
    @Composable
    fun bytes(userId: String, avatarVersion: Long): ByteArray?
}
