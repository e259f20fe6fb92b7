package com.cynoro.client.core.designsystem.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt

/** How long a row's reorder shift takes to ease into place. */
private const val SHIFT_MILLIS = 150

/**
 * Drag state for a list reordered directly, optionally with app-wide drop
 * targets alongside.
 *
 * @param items The current list, in on-screen order.
 * @param key The stable identity of an item.
 * @param onDropOnTarget How a drop on an app-wide target ([DropTargets]) is
 *   delivered. Omit for lists with no such targets.
 * @param label Accessible name of an item. When set, rows are rendered
 *   lifted; when unset, rows are offset in place while dragged.
 * @param onMove `onMove(item, to, then)` moves [item] to sit between [to]
 *   and [then]; either neighbor can be null at the ends of the list.
 */
@Composable
fun <T> rememberDragReorderState(
    items: List<T>,
    key: (T) -> Any,
    onDropOnTarget: ((item: T, key: Any) -> Unit)? = null,
    label: ((T) -> String)? = null,
    onMove: (item: T, to: T?, then: T?) -> Unit,
): DragReorderState<T> {
    // The callbacks read these holders, so the remembered state sees the latest items and lambdas
    // without being rebuilt.
    val itemsState = rememberUpdatedState(items)
    val keyState = rememberUpdatedState(key)
    val onMoveState = rememberUpdatedState(onMove)
    val onDropState = rememberUpdatedState(onDropOnTarget)
    val labelState = rememberUpdatedState(label)
    // App-wide targets apply only to lists that can take a drop on them.
    val dropTargets = LocalDropTargets.current.takeIf { onDropOnTarget != null }
    val haptics = LocalHapticFeedback.current
    val lifts = label != null
    // The state is rebuilt only when the drop targets or the lifted mode change.
    return remember(dropTargets, lifts) {
        DragReorderState(
            items = { itemsState.value },
            key = { keyState.value(it) },
            onMove = { item, to, then -> onMoveState.value(item, to, then) },
            drops = dropTargets?.let { Drops<T>(it) { item, dropKey -> onDropState.value?.invoke(item, dropKey) } },
            label = if (lifts) { item -> labelState.value?.invoke(item) ?: "" } else null,
            haptics = haptics,
        )
    }
}

/**
 * Registers a row: reports its vertical placement within its parent. Lifted
 * lists render the row through [liftedRow]; otherwise the dragged row is
 * raised above the others and offset by the drag.
 */
fun <T> Modifier.dragReorderRow(state: DragReorderState<T>, itemKey: Any): Modifier {
    val base = onGloballyPositioned { coordinates ->
        state.reportPosition(
            itemKey = itemKey,
            top = coordinates.positionInParent().y,
            height = coordinates.size.height.toFloat(),
        )
    }
    // Lifted rows always take the lifted path, even while they are being dragged.
    return when {
        state.lifts -> base.liftedRow(state, itemKey)
        state.isDragging(itemKey) -> base
            .zIndex(1f)
            .offset { IntOffset(0, state.offsetFor(itemKey).roundToInt()) }
        else -> base
    }
}

/**
 * A lifted row: eases to its reorder shift (or jumps there when the state
 * snaps shifts) and is hidden while the state reports it hidden.
 */
private fun <T> Modifier.liftedRow(state: DragReorderState<T>, itemKey: Any): Modifier = composed {
    val shift = state.shiftFor(itemKey)
    val slide = remember { Animatable(0f) }
    LaunchedEffect(shift) {
        slide.animateTo(shift, tween(SHIFT_MILLIS))
    }
    graphicsLayer {
        // When snapping, the row jumps to the target and skips the running animation.
        translationY = if (state.snapsShift()) shift else slide.value
        alpha = if (state.isHidden(itemKey)) 0f else 1f
    }
}

/**
 * Starts the drag on a long press for touch input; a mouse starts it on
 * touch slop instead.
 */
fun <T> Modifier.dragHandle(state: DragReorderState<T>, itemKey: Any): Modifier =
    onGloballyPositioned { coordinates ->
        state.handleCoordinates[itemKey] = coordinates
    }.pointerInput(itemKey, state) {
        // A fresh gesture per press.
        awaitEachGesture {
            // A press whose down a child already consumed still starts a gesture here.
            val down = awaitFirstDown(requireUnconsumed = false)
            val byMouse = down.type == PointerType.Mouse
            val start = if (byMouse) {
                // Consuming during slop keeps other detectors from also claiming the movement.
                awaitTouchSlopOrCancellation(down.id) { change, _ -> change.consume() }
            } else {
                awaitLongPressOrCancellation(down.id)
            } ?: return@awaitEachGesture // a tap, or the press was cancelled
            state.startDrag(itemKey, down.position, byTouch = !byMouse)
            // This must follow startDrag so the movement is applied to the new drag.
            state.onDrag(start.position.y - down.position.y) // the drag's first pixels: slop, or the long-press movement
            followDrag(start.id) { change ->
                state.onDrag(change.positionChange().y)
                // Also report the pointer's window position while the handle is attached.
                val coordinates = state.handleCoordinates[itemKey]
                // localToWindow needs coordinates that are still attached.
                if (coordinates?.isAttached == true) {
                    state.onPointer(coordinates.localToWindow(change.position))
                }
            }
            state.endDrag()
        }
    }

/**
 * Follows one pointer until it lifts or is lost, in the [PointerEventPass.Initial]
 * pass, consuming each of its changes.
 */
private suspend fun AwaitPointerEventScope.followDrag(
    pointerId: PointerId,
    onMove: (PointerInputChange) -> Unit,
) {
    while (true) {
        // In the Initial pass this pointer's changes arrive here before descendants see them.
        // Consuming each one keeps later handlers from acting on the drag.
        val change = awaitPointerEvent(PointerEventPass.Initial)
            .changes.firstOrNull { it.id == pointerId } ?: return
        // A lift counts even when another handler already consumed it.
        if (change.changedToUpIgnoreConsumed()) {
            change.consume()
            return
        }
        onMove(change)
        change.consume()
    }
}

/**
 * The move actions for one row, exposed to assistive technology.
 *
 * A top row offers no "Move up" and a bottom row no "Move down"; each action
 * calls [onMove] with the item and its new neighbors.
 */
fun <T> reorderActions(
    items: List<T>,
    index: Int,
    onMove: (item: T, to: T?, then: T?) -> Unit,
): List<CustomAccessibilityAction> = buildList {
    val item = items[index]
    if (index > 0) {
        add(CustomAccessibilityAction("Move up") {
            // Moving up puts the item between the row two above and the row directly above. For
            // [a, b, c] at index 2 this is onMove(c, a, b), giving [a, c, b]. At index 1,
            // getOrNull(-1) gives null, so the item becomes first.
            onMove(item, items.getOrNull(index - 2), items[index - 1])
            true
        })
    }
    if (index < items.lastIndex) {
        add(CustomAccessibilityAction("Move down") {
            // Moving down puts the item between the row directly below and the row two below. For
            // [a, b, c] at index 0 this is onMove(a, b, c), giving [b, a, c]. Next to last, the
            // second neighbor is null.
            onMove(item, items[index + 1], items.getOrNull(index + 2))
            true
        })
    }
}
