package com.cynoro.client.core.designsystem.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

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

/**
 * 기본은 null — 없으면 [dropTarget] 과 [dropTargetArea] 는 아무 일도 하지 않는다.
 */
val LocalDropTargets = staticCompositionLocalOf<DropTargets?> { null }

/** 담을 수 없는 자리에 카드를 드는 중일 때만 드러내는 앨파. */
private const val REFUSING_ALPHA = 0.35f

/** 카드가 내려앉은 과녁이 잠깐 커지는 배율과 그 시간. */
private const val BUMP_SCALE = 1.12f
private const val BUMP_MILLIS = 90

/**
 * 이 항목을 드롭 과녁으로 등록한다 — [accepts] 일 때만 창 기준 rect 가 [targets] 에 올라간다.
 *
 * 카드를 드는 중에는 담을 수 없는 항목이 흐려지고, 카드가 이 과녁에 내려앉으면 잠깐 커졌다 돌아온다.
 */
fun Modifier.dropTarget(
    targets: DropTargets?,
    key: Any,
    accepts: Boolean,
): Modifier =
    if (targets == null) {
        // Without targets this adds no registration, fade or bump.
        this
    } else {
        composed {
            // Keyed on key and accepts, so a change first removes the old registration; the next
            // positioning callback registers it again if it still accepts.
            DisposableEffect(targets, key, accepts) {
                onDispose { targets.remove(key) }
            }

            val alpha by animateFloatAsState(
                targetValue = if (targets.isDragging && !accepts) REFUSING_ALPHA else 1f,
            )
            val bump = remember { Animatable(1f) }
            val landed = targets.landed
            // Each settled landing is a new Landing value, so this restarts even when the same key
            // takes cards in a row; other keys ignore it.
            LaunchedEffect(landed) {
                if (landed?.key == key) {
                    // A quick tween up to BUMP_SCALE, then a spring back to 1.
                    bump.animateTo(BUMP_SCALE, tween(BUMP_MILLIS))
                    bump.animateTo(1f, spring())
                }
            }

            this
                .onGloballyPositioned { coords ->
                    // 담을 수 없으면 등록을 지운다 — 걸려 있던 hovered 도 같이 풀린다.
                    if (accepts) targets.place(key, coords.boundsInWindow()) else targets.remove(key)
                }
                .graphicsLayer {
                    // Both values are read inside the layer block, so the layer follows the fade
                    // and bump as they animate.
                    this.alpha = alpha
                    scaleX = bump.value
                    scaleY = bump.value
                }
        }
    }

/**
 * 드래그 영역을 등록한다 — 포인터가 이 안에 있는지가 들고 있는 카드에 함께 기록된다.
 */
fun Modifier.dropTargetArea(targets: DropTargets?): Modifier =
    if (targets == null) this else onGloballyPositioned { targets.placeArea(it.boundsInWindow()) }
