/*
 * Immutable value pairing an arbitrary key with an integer count, compared structurally.
 */
package com.cynoro.client.core.designsystem.component

import androidx.compose.runtime.Immutable

@Immutable
data class Landing(
    val key: Any,
    val count: Int,
)
