package com.cynoro.client.core.designsystem.component

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * A drag's "carried preview": the held item together with the positions a host needs to paint it.
 *
 * @param key identity of the item being carried.
 * @param size the origin row's size in px.
 * @param origin the origin row's top-left.
 * @param grab the origin-local point the finger grabbed.
 * @param pointer the pointer position.
 * @param overTargets whether the pointer is currently over any drop target.
 * @property settle the item's release target, if any; null when there is none.
 */
@Immutable
data class Carried(
    val key: Any,
    val label: String,
    val size: IntSize,
    val origin: Offset,
    val grab: Offset,
    val pointer: Offset,
    val overTargets: Boolean = false,
    val settle: Settle? = null,
)
