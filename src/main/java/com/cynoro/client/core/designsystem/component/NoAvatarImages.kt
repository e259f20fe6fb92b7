/*
 * Implements AvatarImages by returning null bytes for every user ID and version.
 */
package com.cynoro.client.core.designsystem.component

import androidx.compose.runtime.Composable

internal object NoAvatarImages : AvatarImages {
    @Composable override fun bytes(userId: String, version: Long): ByteArray? = null
}
