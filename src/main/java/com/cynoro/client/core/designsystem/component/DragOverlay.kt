package com.cynoro.client.core.designsystem.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import kotlin.math.roundToInt

/**
 * Paints [DropTargets]' carried card above the screen content: the dragged row under the finger,
 * morphing into a tag while it is over drop targets, and animating into / back to its slot when it
 * settles.
 */
@Composable
fun DragOverlay(targets: DropTargets, modifier: Modifier = Modifier) {
  // Window position of this layer, used to turn window-space positions into local ones.
  var windowOrigin by remember { mutableStateOf(Offset.Zero) }

  Box(
    modifier
      .fillMaxSize()
      .onGloballyPositioned { windowOrigin = it.localToWindow(Offset.Zero) }
  ) {
    val carried = targets.carried
    if (carried != null) {
      CarriedCard(carried, windowOrigin, onSettled = targets::settled)
    }
  }
}

// Maximum width of the tag while hovering; longer labels are ellipsised.
private val TAG_MAX_WIDTH = 200.dp
private val TAG_HEIGHT = 36.dp
private val TAG_GAP = 20.dp
private const val MORPH_MILLIS = 120
private const val SETTLE_MILLIS = 180

/** Final scale (and alpha) when collapsing into a target. */
private const val INTO_SCALE = 0.3f

@Composable
private fun CarriedCard(carried: Carried, windowOrigin: Offset, onSettled: () -> Unit) {
  val density = LocalDensity.current

  // Animates towards the tag shape while over targets, and back when the pointer leaves them.
  val tagness by animateFloatAsState(
    targetValue = if (carried.overTargets) 1f else 0f,
    animationSpec = tween(MORPH_MILLIS),
  )

  // Progress of the settle animation; reset for each newly carried item.
  val settling = remember(carried.key) { Animatable(0f) }
  val settle = carried.settle
  // A new settle value restarts this effect. onSettled only runs once the animation finishes, and
  // it never runs while settle is null.
  LaunchedEffect(settle) {
    if (settle != null) {
      settling.animateTo(1f, tween(SETTLE_MILLIS))
      onSettled()
    }
  }

  // -- Geometry. Every position is eased between "as grabbed" and "as tag" by the same fraction, so
  // the whole card morphs rather than just fading out of one shape and into the other.
  val fullSize = carried.size.toSize()
  val tagSize =
    with(density) { Size(minOf(fullSize.width, TAG_MAX_WIDTH.toPx()), TAG_HEIGHT.toPx()) }
  val size = lerp(fullSize, tagSize, tagness)

  val tagGap = with(density) { TAG_GAP.toPx() }
  // Top-left that keeps the originally grabbed point under the pointer.
  val normalTopLeft = carried.pointer - carried.grab

  // Hovering, the tag's leading edge sits TAG_GAP clear of the pointer and the tag is vertically
  // centred on it.
  val tagTopLeft =
    carried.pointer + Offset(tagGap, -tagSize.height / 2f)

  val heldTopLeft = lerp(normalTopLeft, tagTopLeft, tagness)

  val target =
    when {
      settle == null -> heldTopLeft
      // Into a target: settle.to is the centre to fold onto, so offset by half the card size.
      settle.into != null -> settle.to - Offset(size.width / 2f, size.height / 2f)
      else -> settle.to
    }
  // Every position above is in window space, so the layer's own window origin is subtracted last.
  // At settling 0 the card sits where it is held, and at 1 it sits on the settle target.
  val topLeft = lerp(heldTopLeft, target, settling.value) - windowOrigin

  // Only collapsing into a card shrinks; a normal resettle drops back at uniform scale.
  val scale = if (settle?.into != null) 1f - settling.value * (1f - INTO_SCALE) else 1f

  val shape = RoundedCornerShape(8.dp)
  Surface(
    modifier =
      Modifier.offset { IntOffset(topLeft.x.roundToInt(), topLeft.y.roundToInt()) }
        .size(
          width = with(density) { size.width.toDp() },
          height = with(density) { size.height.toDp() },
        )
        .graphicsLayer {
          // graphicsLayer scales about the centre by default, so the shrinking card closes in on
          // settle.to rather than on its top-left corner.
          scaleX = scale
          scaleY = scale
          // Alpha follows scale, so a card collapsing into a target fades as it shrinks, while a
          // normal resettle stays opaque.
          alpha = scale
        },
    shape = shape,
    color = MaterialTheme.colorScheme.surfaceContainerHigh,
    contentColor = MaterialTheme.colorScheme.onSurface,
    shadowElevation = 8.dp,
  ) {
    Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) {
      Text(
        text = carried.label,
        style = MaterialTheme.typography.bodyLarge,
        overflow = TextOverflow.Ellipsis,
        // Two lines as a card; one once it has become a tag.
        maxLines = if (tagness > 0.5f) 1 else 2,
      )
    }
  }
}
