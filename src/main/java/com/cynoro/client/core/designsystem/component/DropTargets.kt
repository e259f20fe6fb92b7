package com.cynoro.client.core.designsystem.component

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * 드롭 과녁들의 창 기준 rect 와 들고 있는 카드의 상태를 모아 둔다.
 */
@Stable
class DropTargets {
    private val bounds: MutableMap<Any, Rect> = mutableStateMapOf()

    /** 드래그 영역의 창 기준 rect — 포인터가 이 안에 있는지가 들고 있는 카드에 함께 기록된다. */
    private var area: Rect? by mutableStateOf(null)

    var hovered: Any? by mutableStateOf(null)
        private set

    var carried: Carried? by mutableStateOf(null)
        private set

    var landed: Landing? by mutableStateOf(null)
        private set

    /**
     * Turns false as soon as release assigns a settle spot, so the refusing fade ends while the
     * card is still settling.
     */
    val isDragging: Boolean get() = carried?.let { it.settle == null } ?: false

    internal fun place(key: Any, rect: Rect) { bounds[key] = rect }
    /**
     * Clearing hovered here keeps release from landing on a target that is no longer registered.
     */
    internal fun remove(key: Any) { bounds.remove(key); if (hovered == key) hovered = null }
    internal fun placeArea(rect: Rect?) { area = rect }

    fun hover(pointer: Offset?) {
        // When rects overlap, only the first entry found that contains the pointer is hovered; a
        // null pointer clears the hover.
        val key = pointer?.let { p -> bounds.entries.firstOrNull { it.value.contains(p) }?.key }
        hovered = key
        carried?.let { c ->
            // 정착 중인 카드는 더 이상 포인터를 따라가지 않는다.
            if (pointer != null && c.settle == null) {
                carried = c.copy(
                    pointer = pointer,
                    overTargets = area?.contains(pointer) ?: false,
                )
            }
        }
    }

    /** 카드를 집고, 그 포인터 위치로 과녁을 바로 갱신한다. */
    internal fun pickUp(card: Carried) {
        carried = card
        hover(card.pointer)
    }

    /**
     * 카드를 놓으며 정착할 자리를 정한다 — 과녁 위면 그 과녁의 중심으로, [inList] 가 있으면 거기로,
     * 아니면 집었던 자리로. 과녁 키를 돌려준다.
     */
    internal fun release(inList: Offset?): Any? {
        val into = hovered
        hovered = null
        // hovered is cleared and its key returned even when no card is carried.
        val card = carried ?: return into
        val target = when {
            // If the hovered target's rect was removed before release, the card settles at the
            // current pointer instead.
            into != null -> (bounds[into]?.center ?: card.pointer).let { Settle(it, into) }
            inList != null -> Settle(inList)
            else -> Settle(card.origin)
        }
        carried = card.copy(overTargets = into != null, settle = target)
        return into
    }

    /** 정착이 끝났다 — 과녁에 내려앉았으면 같은 과녁이 연달아 와도 구분되도록 count 를 올려 [landed] 를 바꾼다. */
    internal fun settled() {
        val into = carried?.settle?.into
        carried = null
        if (into != null) landed = Landing(into, (landed?.count ?: 0) + 1)
    }
}
