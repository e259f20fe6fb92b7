package com.cynoro.client.core.designsystem.component

import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

/**
 * Drag-to-reorder state for a list.
 *
 * Tracks the dragged row, its vertical drag offset and each row's measured top and height,
 * and reorders through [onMove]. With [drops] the dragged row can also be handed to
 * [DropTargets]. With a [label] as well, the row is *lifted*: it is hidden from the list
 * for the whole gesture and carried as a [Carried] chip.
 */
@Stable
class DragReorderState<T> internal constructor(
    private val items: () -> List<T>,
    private val key: (T) -> Any,
    private val onMove: (moved: T, before: T?, after: T?) -> Unit,
    private val drops: Drops<T>? = null,
    private val label: ((T) -> String)? = null,
    private val haptics: HapticFeedback? = null,
) {
    /** Drop targets of [drops]; null = in-list reorder only. */
    private val dropTargets: DropTargets? get() = drops?.targets

    /**
     * Whether the dragged row is lifted for the whole gesture and shown as a [Carried] chip:
     * needs a chip [label] and [DropTargets].
     */
    internal val lifts: Boolean get() = label != null && dropTargets != null

    /**
     * Null means no drag is in progress.
     */
    private var draggedKey by mutableStateOf<Any?>(null)
    private var dragOffset by mutableStateOf(0f)

    /**
     * Key of a lifted row dropped back into the list. It keeps counting as moving (see
     * [movingKey]) while the list is still the one captured at pickup and a chip is carried.
     */
    private var settlingKey by mutableStateOf<Any?>(null)

    /** The list captured at pickup, compared by identity with the live [items]. */
    private var pickupItems by mutableStateOf<List<T>?>(null)

    // Each row's measured top and height, keyed by row key.
    private val rowTops = mutableStateMapOf<Any, Float>()
    private val rowHeights = mutableStateMapOf<Any, Float>()

    // Per-row handle coordinates, used at pickup to place the carried chip.
    internal val handleCoordinates = mutableMapOf<Any, LayoutCoordinates>()

    // The list's window bounds taken at the pickup of a lifted drag, and the last pointer
    // position in window space.
    private var listBounds: Rect? = null
    private var pointer: Offset? = null

    /** The dragged row, or a settling row while it still moves. */
    private val movingKey by derivedStateOf {
        draggedKey ?: settlingKey?.takeIf {
            // Identity, not equality, is compared: a new list from onMove ends the settling even
            // when its contents match, so the gap closes once the reordered list arrives or the
            // chip is released.
            items() === pickupItems && dropTargets?.carried != null
        }
    }

    /**
     * Index the moving row lands at among the other rows: its own index while the carried chip
     * is over a drop target, otherwise where its centre falls (see [insertionIndex]); -1 when no
     * row moves.
     */
    private val insertAt by derivedStateOf {
        val moving = movingKey ?: return@derivedStateOf -1
        if (dropTargets?.carried?.overTargets == true) {
            // Using the row's own index makes both ranges in shiftFor empty, so no row opens a gap
            // while the chip is over a target.
            items().indexOfFirst { key(it) == moving }
        } else {
            insertionIndex(moving)
        }
    }

    fun isDragging(itemKey: Any): Boolean = draggedKey == itemKey

    /** Vertical offset of the row with [itemKey]: the drag offset for the dragged row, else 0. */
    fun offsetFor(itemKey: Any): Float = if (isDragging(itemKey)) dragOffset else 0f

    /** Whether the row is hidden because it is lifted and carried as a chip. */
    internal fun isHidden(itemKey: Any): Boolean =
        lifts && (draggedKey == itemKey || dropTargets?.carried?.key == itemKey)

    /**
     * How far a non-moving row shifts to open the gap: rows between the moving row's own slot
     * and [insertAt] move up or down by the moving row's height.
     */
    internal fun shiftFor(itemKey: Any): Float {
        val moving = movingKey?.takeIf { it != itemKey } ?: return 0f
        val rest = items().map { key(it) }.filterNot { it == moving }
        val index = rest.indexOf(itemKey).takeIf { it >= 0 } ?: return 0f
        val draggedIndex = items().indexOfFirst { key(it) == moving }.takeIf { it >= 0 }
            ?: return 0f
        val height = rowHeights[moving] ?: 0f
        return when {
            // Index is among the rows without the moving row. Example: rows A,B,C,D with B moving
            // (draggedIndex 1) and insertAt 3; rest is A,C,D, so C (1) and D (2) move up by B's
            // height.
            draggedIndex <= index && index < insertAt -> -height
            // Moving up. Example: D moving (draggedIndex 3) with insertAt 1; rest is A,B,C, so B
            // and C move down by D's height.
            insertAt <= index && index < draggedIndex -> height
            else -> 0f
        }
    }

    /** True once the live list is no longer the one captured at pickup. */
    internal fun snapsShift(): Boolean = items() !== pickupItems

    /** Called by each row to report its measured top and height. */
    internal fun reportPosition(itemKey: Any, top: Float, height: Float) {
        rowTops[itemKey] = top
        rowHeights[itemKey] = height
    }

    /** Starts dragging the row with [itemKey]; [grab] is the pointer position within its handle. */
    internal fun startDrag(itemKey: Any, grab: Offset = Offset.Zero, byTouch: Boolean = false) {
        draggedKey = itemKey
        settlingKey = null
        dragOffset = 0f
        // Snapshot compared by identity in movingKey and snapsShift.
        pickupItems = items()
        // Haptic feedback only for a touch pickup.
        if (byTouch) haptics?.performHapticFeedback(HapticFeedbackType.LongPress)

        // The handle's window origin anchors the carried chip.
        val grabbed = handleCoordinates[itemKey]?.takeIf { it.isAttached }
        val item = items().firstOrNull { key(it) == itemKey }
        // Geometry is only tracked for a lifted drag of an attached handle and a present item.
        if (lifts && grabbed != null && item != null) {
            // The handle's parent bounds serve as the list bounds that decide whether a release
            // counts as inside.
            listBounds = grabbed.parentLayoutCoordinates?.boundsInWindow()
            val origin = grabbed.localToWindow(Offset.Zero)
            pointer = origin + grab
            dropTargets?.pickUp(
                Carried(
                    key = itemKey,
                    label = label?.invoke(item).orEmpty(),
                    size = grabbed.size,
                    origin = origin,
                    grab = grab,
                    pointer = origin + grab,
                ),
            )
        }
    }

    internal fun onDrag(deltaY: Float) {
        // Deltas arriving when no drag is active are ignored.
        if (draggedKey != null) dragOffset += deltaY
    }

    /** Window-space pointer report during a drag; updates [pointer] and hovers the drop targets. */
    internal fun onPointer(windowPosition: Offset) {
        // Pointer reports outside a drag neither move the pointer nor hover targets.
        if (draggedKey == null) return
        pointer = windowPosition
        dropTargets?.hover(windowPosition)
    }

    /**
     * Ends a lifted drag: releases the carried chip, hands the row to a hit target, or, when
     * released inside the list, drops it back into the list.
     */
    private fun endLifted(draggedKey: Any, moved: T?, currentItems: List<T>) {
        // Without a pointer or list bounds the release counts as inside the list.
        val inside = pointer?.let { listBounds?.contains(it) } ?: true
        // The chip's pickup origin is moved by gapShift so that, released inside the list, it
        // lands on the slot the row will take.
        val landing = dropTargets?.carried?.let { it.origin + Offset(0f, gapShift(draggedKey)) }
        val target = dropTargets?.release(if (inside) landing else null)
        this.draggedKey = null
        when {
            moved == null -> Unit
            target != null -> drops?.onDrop?.invoke(moved, target)
            inside -> {
                // Back into the list; the row keeps moving while it settles.
                settlingKey = draggedKey
                // dragOffset was not reset on this path, so it still holds the final offset used
                // for the drop.
                dropInList(draggedKey, moved, dragOffset, currentItems)
            }
        }
    }

    private fun dropInList(draggedKey: Any, moved: T, offset: Float, currentItems: List<T>) {
        // An unmeasured row has no position to drop from.
        if (rowTops[draggedKey] == null) return
        val others = currentItems.filterNot { key(it) == draggedKey }
        val index = insertionIndex(draggedKey, offset)
        val before = others.getOrNull(index - 1)
        val after = others.getOrNull(index)
        val currentIndex = currentItems.indexOf(moved)
        // onMove is only called when a neighbour changes. Example: A,B,C with B dropped back at
        // index 1 of A,C gives before A and after C, the same neighbours, so nothing is reported.
        if (before != currentItems.getOrNull(currentIndex - 1) || after != currentItems.getOrNull(currentIndex + 1)) {
            onMove(moved, before, after)
        }
    }

    /** Ends the drag: hands the row to a hovered target or drops it in the list. */
    internal fun endDrag() {
        val draggedItemKey = draggedKey ?: return
        // Captured here because dragOffset is reset to 0 before dropInList runs.
        val offset = dragOffset
        val all = items()
        val moved = all.firstOrNull { key(it) == draggedItemKey }
        if (lifts) {
            endLifted(draggedItemKey, moved, all)
            return
        }
        // The hovered target is read before hover(null) clears it.
        val target = dropTargets?.hovered
        draggedKey = null
        dragOffset = 0f
        dropTargets?.hover(null)
        when {
            moved == null -> Unit
            target != null -> drops?.onDrop?.invoke(moved, target)
            else -> dropInList(draggedItemKey, moved, offset, all)
        }
    }

    /**
     * Index among the other rows at which the dragged row would be inserted: the first measured
     * row whose centre lies below the dragged row's centre, or the end of the list. 0 while the
     * dragged row is unmeasured.
     */
    private fun insertionIndex(draggedKey: Any, offset: Float = dragOffset): Int {
        val draggedTop = rowTops[draggedKey] ?: return 0
        // The dragged centre is its measured top plus the drag offset plus half its height; a
        // missing height counts as 0.
        val draggedCentre = draggedTop + offset + (rowHeights[draggedKey] ?: 0f) / 2f
        val others = items().map { key(it) }.filterNot { it == draggedKey }
        val after = others.indexOfFirst { other ->
            val rowTop = rowTops[other] ?: return@indexOfFirst false
            // Rows not yet measured are skipped and never count as the insertion point.
            draggedCentre < rowTop + (rowHeights[other] ?: 0f) / 2f
        }
        // No row's centre lies below the dragged centre, so the row goes last.
        return if (after < 0) others.size else after
    }

    /** How far the dragged row's slot moves when it lands at the [insertionIndex] slot. */
    private fun gapShift(draggedKey: Any): Float {
        val rest = items().map { key(it) }.filterNot { it == draggedKey }
        val draggedIndex = items().indexOfFirst { key(it) == draggedKey }
        if (draggedIndex < 0) return 0f
        val targetIndex = insertionIndex(draggedKey)
        return when {
            // Moving down: the slot moves down by the heights of the rows passed.
            targetIndex > draggedIndex -> rest.subList(draggedIndex, targetIndex).sumOf { (rowHeights[it] ?: 0f).toDouble() }.toFloat()
            // Moving up: the slot moves up by the heights of the rows passed.
            targetIndex < draggedIndex -> -rest.subList(targetIndex, draggedIndex).sumOf { (rowHeights[it] ?: 0f).toDouble() }.toFloat()
            else -> 0f
        }
    }
}
