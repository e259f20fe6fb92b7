package com.cynoro.client.core.designsystem.component

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset

/**
 * Where a finished drag settles, and optionally what it settles into.
 */
@Immutable
data class Settle(val to: Offset, val into: Any? = null)
