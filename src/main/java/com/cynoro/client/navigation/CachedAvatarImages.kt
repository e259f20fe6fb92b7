/*
 * Serves avatar bytes to composables by remembering one repository flow per user and version, then
 * collecting it as lifecycle-aware state.
 */
package com.cynoro.client.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.cynoro.client.core.data.profile.AvatarRepository
import com.cynoro.client.core.designsystem.component.AvatarImages
import com.cynoro.client.core.model.UserId

/**
 * [AvatarImages] backed by [AvatarRepository].
 * Keyed on version, so an avatar change shows at once.
 */
internal class CachedAvatarImages(private val repository: AvatarRepository) : AvatarImages {
    @Composable
    override fun bytes(userId: String, version: Long): ByteArray? {
        // Keying on both values starts a fresh observation whenever either changes, so the old
        // version's flow is not reused.
        val images = remember(userId, version) { repository.observeAvatar(UserId(userId), version) }
        // Yields null until the flow first emits.
        val bytes by images.collectAsStateWithLifecycle(initialValue = null)
        return bytes
    }
}
