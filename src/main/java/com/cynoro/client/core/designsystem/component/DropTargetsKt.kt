@file:JvmName("DropTargetsKt")

package com.cynoro.client.core.designsystem.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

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
