package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cynoro.client.core.designsystem.theme.cynoroColors
import org.jetbrains.compose.resources.decodeToImageBitmap

/** Source of persisted avatar bytes; provides none by default. */
val LocalAvatarImages = staticCompositionLocalOf<AvatarImages> { NoAvatarImages }

/** Font size of the initials as a fraction of the avatar diameter. */
private const val INITIALS_SCALE = 0.42f

/** A pixel counts as ink when its alpha is above this. */
private const val INK_ALPHA = 0.5f

/** How many palette accents avatars pick from. */
private const val AVATAR_ACCENTS = 8

/**
 * A user's avatar: the decoded photo when [avatarVersion] is set and its bytes decode,
 * otherwise the user's initials on an accent colour picked from the user id.
 */
@Composable
fun UserAvatar(
    userId: String,
    name: String,
    avatarVersion: Long?,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) {
    val bytes = avatarVersion?.let { LocalAvatarImages.current.bytes(userId, it) }
    // Keyed on the bytes, so decoding runs again only when they change. Undecodable bytes become
    // null and fall back to initials.
    val painter = remember(bytes) { bytes?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() } }
    val shape = Modifier.size(size).clip(CircleShape)
    // The name goes on the outer modifier so both branches announce it. The image itself carries
    // no description, so it is not read twice.
    val described = modifier.semantics { contentDescription = name }
    if (painter != null) {
        Image(painter, contentDescription = null, modifier = described.then(shape), contentScale = ContentScale.Crop)
    } else {
        // Accent derived from the user id, not the name.
        val accent = MaterialTheme.cynoroColors.accents.take(AVATAR_ACCENTS).let { it[avatarAccentIndex(userId, it.size)] }
        Box(modifier = described.then(shape).background(accent.color)) {
            CentredGlyphs(initials(name), accent.onColor, (size.value * INITIALS_SCALE).sp, FontWeight.Medium)
        }
    }
}

/**
 * Centres glyphs on their drawn ink rather than on their line box.
 */
@Composable
fun BoxScope.CentredGlyphs(text: String, color: Color, fontSize: TextUnit, fontWeight: FontWeight? = null) {
    val measurer = rememberTextMeasurer()
    val style = LocalTextStyle.current.merge(TextStyle(color = color, fontSize = fontSize, fontWeight = fontWeight))
    Spacer(
        Modifier.matchParentSize().drawWithCache {
            // drawWithCache reruns this block only when the size or state it reads changes, so
            // measuring and the offscreen render are not repeated every frame.
            val layout = measurer.measure(text, style)
            val ink = inkBounds(layout)
            // Shift so the ink centre lands on the box centre. A 24×24 box with ink centred at (6,
            // 9) draws at (6, 3).
            val topLeft = Offset(
                size.width / 2 - ink.center.x,
                size.height / 2 - ink.center.y,
            )
            onDrawBehind { drawText(layout, topLeft = topLeft) }
        },
    )
}

/**
 * Bounds of the pixels a laid-out run actually paints, found by rendering it offscreen;
 * the whole layout box when it is empty or paints nothing.
 */
private fun CacheDrawScope.inkBounds(layout: TextLayoutResult): Rect {
    val width = layout.size.width
    val height = layout.size.height
    val fallback = Rect(0f, 0f, width.toFloat(), height.toFloat())
    if (width <= 0 || height <= 0) return fallback
    val bitmap = ImageBitmap(width, height)
    // Drawing with an explicit opaque colour makes the alpha test independent of the caller's text
    // colour.
    CanvasDrawScope().draw(this, layoutDirection, Canvas(bitmap), fallback.size) {
        drawText(layout, color = Color.Black)
    }
    val pixels = bitmap.toPixelMap()
    // Start the bounds inverted so the first ink pixel sets all four; right stays -1 when nothing
    // is painted.
    var left = width
    var top = height
    var right = -1
    var bottom = -1
    for (y in 0 until height) for (x in 0 until width) {
        if (pixels[x, y].alpha > INK_ALPHA) {
            if (x < left) left = x
            if (x > right) right = x
            if (y < top) top = y
            if (y > bottom) bottom = y
        }
    }
    if (right < 0) return fallback
    // Right and bottom are inclusive pixel indices, so add one. A single ink pixel at (3, 5) gives
    // Rect(3, 5, 4, 6).
    return Rect(left.toFloat(), top.toFloat(), right + 1f, bottom + 1f)
}

/**
 * Upper-cased first letters of the first and last words of [name]; "?" when it has no words.
 */
fun initials(name: String): String =
    buildString {
        val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // drop(1) keeps a one-word name to one letter: "Ada" gives "A", "Ada King Lovelace" gives
        // "AL".
        listOfNotNull(words.firstOrNull(), words.drop(1).lastOrNull()).forEach { append(it.first().uppercaseChar()) }
    }.ifEmpty { "?" }

/** Stable, non-negative index in `0 until count` derived from the user id's hash. */
fun avatarAccentIndex(userId: String, count: Int): Int = userId.hashCode().mod(count)
