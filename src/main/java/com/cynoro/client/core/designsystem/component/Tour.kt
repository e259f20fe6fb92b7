package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Онбординг-тур (`core:designsystem`). [TourOverlay] подсвечивает [TourSpot], зарегистрированные
 * через [Modifier.tourSpot] у якорных composable; какую карточку показывать, решает вызывающий.
 */

/** Споты тура для composable поддерева; без провайдера `tourSpot` — пустой пасс-тру. */
val LocalTourSpots = staticCompositionLocalOf<TourSpots?> { null }

/** Регистрирует composable как мишень шага тура (пасс-тру без [LocalTourSpots]). */
fun Modifier.tourSpot(spot: TourSpot): Modifier = composed {
    val spots = LocalTourSpots.current ?: return@composed this

    // Забываем спот при уходе из композиции, иначе исчезнувший спот остался бы в [TourSpots].
    DisposableEffect(spots, spot) { onDispose { spots.remove(spot) } }

    onGloballyPositioned {
        // Bounds are recorded only while the coordinates are attached.
        if (it.isAttached) spots.place(spot, it.boundsInWindow())
    }
}

/**
 * Затемнённый overlay с карточкой и "дыркой" вокруг текущего спота.
 *
 * Spotlight рисуется на слое с [CompositingStrategy.Offscreen]: заливка [DIM_ALPHA] и "дырка"
 * ([BlendMode.Clear]) композятся в offscreen-буфер без смешения со сценой, поэтому дыра — настоящая
 * прозрачность. 4 [blocksInput]-полосы по краям дыры материализуются ТОЛЬКО когда спот виден,
 * иначе одна полоса на весь экран.
 *
 * Карточка раскладывается обычным [Layout] без `SubcomposeLayout`: она встаёт под дыркой или над ней,
 * смотря по тому, в какой половине экрана центр дыры.
 *
 * Границы спотов — в координатах окна; дырка переводится в координаты overlay.
 */
@Composable
fun TourOverlay(
    card: TourCard,
    spots: TourSpots,
    onNext: () -> Unit,
    onSkip: () -> Unit,
) {
    var selfRootOrigin by remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    val holePad = with(density) { HOLE_PADDING.toPx() }
    // The origin starts at zero, so until the overlay is first positioned the hole is drawn in
    // window coordinates. Each later origin update recomposes and shifts it.
    val hole = card.spot?.let { spots.get(it)?.inflate(holePad)?.translate(-selfRootOrigin) }
    val ringColor = MaterialTheme.colorScheme.primary

    val modifier = Modifier
        .fillMaxSize()
        // Положение overlay в окне — чтобы перевести границы спотов в его координаты.
        .onGloballyPositioned { selfRootOrigin = it.boundsInWindow().topLeft }

    // The policy reads hole, so it is keyed on it. A policy that was not rebuilt would keep laying
    // out bands and the card around an old hole.
    val measurePolicy = remember(hole) {
        MeasurePolicy { measurables, constraints ->
            val viewW = constraints.maxWidth
            val viewH = constraints.maxHeight

            // The dim canvas always covers the whole view, whatever the hole is.
            val dim = measurables.first()
                .measure(Constraints.fixed(viewW, viewH))

            // The order of measurables is fixed by the content below: the dim canvas, then the
            // blockers, then the card. The blocker count (1 without a hole, 4 with one) must equal
            // the size of this list, because zip silently drops any extra blockers or bands.
            val bands = bandsAround(hole, viewW.toFloat(), viewH.toFloat())

            // Первый — затемнение, дальше блокеры по полосам, карточка — последняя.
            val bandBlockers = measurables.drop(1).dropLast(1)
                .zip(bands) { measurable, band ->
                    measurable.measure(
                        Constraints.fixed(
                            (band.right - band.left).roundToInt(),
                            (band.bottom - band.top).roundToInt(),
                        ),
                    ) to band
                }

            val card = measurables.last()
            val margin = CARD_MARGIN.roundToPx()
            val cardW = min(viewW - 2 * margin, CARD_MAX_WIDTH.roundToPx())
            // Only the width is fixed; the card's height is left unbounded by the view.
            val cardP = card.measure(Constraints(minWidth = cardW, maxWidth = cardW))

            val h = hole
            val (cardX, cardY) = if (h == null) {
                // без дырки карточка по центру
                (viewW - cardW) / 2 to (viewH - cardP.height) / 2
            } else {
                // Because cardW is at most viewW - 2 * margin, the upper bound never falls below
                // margin. With viewW 1080, margin 42 and max 945, cardW = 945 and x stays within
                // 42..93.
                val x = (h.center.x - cardW / 2f).roundToInt()
                    .coerceIn(margin, viewW - cardW - margin)
                // A hole centred in the top half puts the card below it, otherwise above it, so
                // the card does not cover the spot.
                val y = if (h.center.y < viewH / 2f) {
                    (h.bottom + margin).roundToInt()
                } else {
                    (h.top - margin - cardP.height).roundToInt()
                }.coerceIn(margin, (viewH - cardP.height - margin).coerceAtLeast(margin))
                x to y
            }

            // Placement order sets the z-order. The card is placed last, so it draws above the
            // blockers and receives taps that the bands would otherwise swallow.
            layout(viewW, viewH) {
                dim.place(0, 0)
                bandBlockers.forEach { (placeable, band) ->
                    placeable.place(band.left.roundToInt(), band.top.roundToInt())
                }
                cardP.place(cardX, cardY)
            }
        }
    }

    Layout(
        modifier = modifier,
        content = {
            Canvas(
                // offscreen-буфер, чтобы BlendMode.Clear вырезал дыру только в затемнении.
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
                onDraw = {
                    drawRect(Color.Black.copy(alpha = DIM_ALPHA))
                    val h = hole ?: return@Canvas
                    val corner = HOLE_CORNER.toPx()
                    val radius = CornerRadius(corner, corner)
                    // вырезаем дыру и обводим её кольцом
                    drawRoundRect(
                        color = Color.Transparent,
                        topLeft = h.topLeft,
                        size = h.size,
                        cornerRadius = radius,
                        blendMode = BlendMode.Clear,
                    )
                    drawRoundRect(
                        color = ringColor,
                        topLeft = h.topLeft,
                        size = h.size,
                        cornerRadius = radius,
                        style = Stroke(width = RING_WIDTH.toPx()),
                    )
                },
            )
            repeat(if (hole == null) 1 else BANDS_AROUND_HOLE) { Box(Modifier.blocksInput()) }
            TourCardContent(card = card, onNext = onNext, onSkip = onSkip)
        },
        measurePolicy = measurePolicy,
    )
}

/** Полосы вокруг дыры: сверху/снизу на всю ширину, слева/справа на высоту дыры; без дыры — весь экран. */
private fun bandsAround(hole: Rect?, width: Float, height: Float): List<Rect> {
    if (hole == null) return listOf(Rect(0f, 0f, width, height))
    // Clamping keeps every band's width and height at zero or more when the spot extends past the
    // edge of the overlay.
    val top = hole.top.coerceIn(0f, height)
    val bottom = hole.bottom.coerceIn(0f, height)
    val left = hole.left.coerceIn(0f, width)
    val right = hole.right.coerceIn(0f, width)
    // The side bands span only the hole's height; the top and bottom bands already cover the
    // corners.
    return listOf(
        Rect(0f, 0f, width, top),
        Rect(0f, bottom, width, height),
        Rect(0f, top, left, bottom),
        Rect(right, top, width, bottom),
    )
}

/** Проглатывает все события указателя над своей областью. */
private fun Modifier.blocksInput(): Modifier = pointerInput(Unit) {
    // Консюмим каждое изменение, чтобы под полосой ничего не срабатывало.
    awaitPointerEventScope {
        // The loop ends only when the pointerInput coroutine is cancelled, that is, when the
        // blocker leaves composition.
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}

@Composable
private fun TourCardContent(
    card: TourCard,
    onNext: () -> Unit,
    onSkip: () -> Unit,
) {
    Surface(
        modifier = Modifier.widthIn(max = CARD_MAX_WIDTH),
        shape = RoundedCornerShape(12.dp),
        shadowElevation = 6.dp,
    ) {
        Column(Modifier.padding(start = 20.dp, top = 16.dp, end = 12.dp, bottom = 8.dp)) {
            Text(
                text = card.text,
                modifier = Modifier
                    .padding(end = 8.dp)
                    // Скринридер зачитывает текст при смене шага.
                    .semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodyLarge,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // На последней карточке "Skip" не показываем.
                if (!card.last) TextButton(onClick = onSkip) { Text("Skip") }
                // The spacer keeps the Next button at the end even when Skip is hidden.
                Spacer(Modifier.weight(1f))
                // Пока карточка ждёт ([TourCard.waiting]), кнопки "Next" нет.
                if (!card.waiting) Button(onClick = onNext) { Text(if (card.last) "Done" else "Next") }
            }
        }
    }
}

/** Отступ дыры вокруг границ спота. */
private val HOLE_PADDING = 6.dp
private val HOLE_CORNER = 12.dp
private val RING_WIDTH = 2.dp
private val CARD_MARGIN = 16.dp
private val CARD_MAX_WIDTH = 360.dp
private const val DIM_ALPHA = 0.55f

/** Полосы-блокеры вокруг дыры: сверху, снизу, слева, справа. */
private const val BANDS_AROUND_HOLE = 4
