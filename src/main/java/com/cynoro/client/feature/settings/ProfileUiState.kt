package com.cynoro.client.feature.settings

import com.cynoro.client.core.model.Profile

/**
 * Everything the Profile screen renders: the current [profile] (null until one is known),
 * whether a photo picker exists on this platform, whether a change is in flight ([isSaving]),
 * and the one-line [error] to show.
 */
data class ProfileUiState(
    val profile: Profile? = null,
    val canPickPhoto: Boolean = false,
    val isSaving: Boolean = false,
    val error: String? = null,
)
