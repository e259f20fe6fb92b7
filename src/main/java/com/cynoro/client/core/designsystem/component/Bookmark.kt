package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cynoro.client.core.designsystem.theme.cynoroColors
import com.cynoro.client.core.model.ListColour
import com.cynoro.client.core.model.ListIcon

/**
 * Whether list tabs show their `[Icon] Name` rather than only the icon.
 *
 * Defaults to `false` (icon-only).
 */
val LocalShowsBookmarkNames = staticCompositionLocalOf { false }

/** Width of a sidebar tab while names are shown. */
val NamedBookmarkColumnWidth = 220.dp

/** Width of a sidebar tab showing its icon only. */
val IconBookmarkColumnWidth = 64.dp

/**
 * How far a closed bookmark sits pushed into the frame.
 *
 * An open bookmark has no inset, so it reaches flush to the right edge and reads as *connected*
 * to the page surface it opens.
 */
private val PUSHED_IN = 8.dp
/**
 * The height is fixed, so every tab in the column lines up. This is why BookmarkText truncates
 * instead of wrapping.
 */
private val BOOKMARK_HEIGHT = 44.dp

/**
 * The bookmark silhouette — square on the left where it meets the frame, rounded on the outer
 * right so it reads as a folder tab rather than a pill floating in the canvas.
 */
private val TabShape = RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp)

private val HIGHLIGHT_WIDTH = 2.dp
private val HOVER_WIDTH = 3.dp
/**
 * The Accepts ring uses the primary colour at 45% alpha. Hovered uses the same colour at full
 * strength.
 */
private const val SOFT_HIGHLIGHT_ALPHA = 0.45f

/** How loudly a drag lit the bookmark up. */
enum class BookmarkDrop {
    /** No drop cue — the edge at rest. */
    None,

    /** A drag is in flight and this *is* a valid target — a lit-up tab. */
    Accepts,

    /** The pointer is over it — the confirming signal. */
    Hovered
}

/**
 * A sidebar bookmark — one tab on the chrome's outer column.
 *
 * Deliberately not a button: [content] is a slot, so the icon, icon-plus-name, or add-list glyph
 * are all the *caller's* renderings. This composable owns only the surface, its open and closed
 * states, and the per-list colour arriving as [color] + [contentColor].
 *
 * [onClick] is nullable so the same silhouette serves the non-interactive add-list affordance —
 * one shape, not a button with its colour quietly stripped.
 *
 * [drop] draws the drag cues: [BookmarkDrop.Accepts] a soft 2dp accent ring, and
 * [BookmarkDrop.Hovered] a full-strength 3dp accent ring, the confirming step up.
 */
@Composable
fun Bookmark(
    label: String,
    isOpen: Boolean,
    color: Color,
    contentColor: Color,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    role: Role = Role.Tab,
    showsText: Boolean = false,
    drop: BookmarkDrop = BookmarkDrop.None,
    content: @Composable RowScope.() -> Unit,
) {
    // A hovered tab drops its inset just like the open one.
    val isLit = isOpen || drop == BookmarkDrop.Hovered
    // None leaves the modifier chain unchanged, so a tab at rest draws no ring.
    val edge = when (drop) {
        BookmarkDrop.None -> Modifier
        BookmarkDrop.Accepts -> Modifier.border(
            width = HIGHLIGHT_WIDTH,
            color = MaterialTheme.colorScheme.primary.copy(alpha = SOFT_HIGHLIGHT_ALPHA),
            shape = TabShape,
        )
        // Full-strength colour and a wider ring mark the hovered target.
        BookmarkDrop.Hovered -> Modifier.border(
            width = HOVER_WIDTH,
            color = MaterialTheme.colorScheme.primary,
            shape = TabShape,
        )
    }
    // A null onClick adds no clickable, so the surface gets no ripple, no focus and no click
    // action.
    val clickable = if (onClick != null) Modifier.clickable(role = role, onClick = onClick) else Modifier

    // Order matters here. Padding comes before height, clip and background, so a closed tab's 8dp
    // inset stays unpainted and the tab reads as pushed in. Clip comes before background so the
    // fill takes the tab shape. The edge ring is added after the fill so it draws on top of it.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(end = if (isLit) 0.dp else PUSHED_IN)
                .height(BOOKMARK_HEIGHT)
                .clip(TabShape)
                .background(color)
                .then(edge)
                .then(clickable)
                // The shape spells which tab is open, so that signal must reach assistive
                // technology too.
                .semantics {
                    contentDescription = label
                    // Only tabs announce a selected state. The preview passes Role.Image, so it is
                    // never reported as selected, even though it is always open.
                    if (role == Role.Tab) {
                        selected = isOpen
                    }
                },
        // A named tab lines its icon and name up from the start; icon-only stays centred.
        contentAlignment = if (showsText) Alignment.CenterStart else Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                // The tab's own label speaks for it; the slot's glyphs and text stay out of the
                // accessibility tree.
                .clearAndSetSemantics { }
                .padding(horizontal = if (showsText) 12.dp else 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The slot's icon and text pick up contentColor from here, so callers never pass the
            // per-list colour into content themselves.
            CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
        }
    }
}

/**
 * The text half of a named bookmark.
 *
 * Ellipsis, not wrap: the row is a fixed height, and a name that pushed it taller would move
 * every tab below it.
 */
@Composable
fun BookmarkText(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * What a list bookmark shows: its icon, and — when [showsName] — the name beside it.
 *
 * Shared with [BookmarkPreview] — a preview that composed its own row would drift from the thing
 * it previews.
 */
@Composable
fun RowScope.ListBookmarkContent(name: String, icon: ListIcon, showsName: Boolean) {
    ListIconGlyph(icon)
    if (showsName) {
        BookmarkText(text = name)
    }
}

/**
 * Live preview of a bookmark as the setup dialog edits it.
 *
 * Open and non-clickable, because the point is to read the choice. Passing the real [Bookmark]
 * keeps the preview honest; a hand-drawn lookalike would drift the moment the hierarchy changes.
 *
 * A blank [name] is shown as `New List`.
 */
@Composable
fun BookmarkPreview(
    name: String,
    icon: ListIcon,
    colour: ListColour?,
    modifier: Modifier = Modifier,
) {
    // This one value sets both the preview's width and whether the name shows, so a named preview
    // always gets the wider column.
    val showsName = LocalShowsBookmarkNames.current
    // A null colour gives a null accent, so the preview falls back to surfaceVariant and
    // onSurfaceVariant.
    val accent = colour?.let { MaterialTheme.cynoroColors.listColour(it.key) }
    // Whitespace-only names count as blank too. The same fallback feeds both the spoken label and
    // the shown text, so the two always agree.
    val displayName = name.ifBlank { "New List" }
    Bookmark(
        label = "Preview: $displayName",
        isOpen = true,
        color = accent?.color ?: MaterialTheme.colorScheme.surfaceVariant,
        contentColor = accent?.onColor ?: MaterialTheme.colorScheme.onSurfaceVariant,
        onClick = null,
        modifier = modifier.width(
            if (showsName) NamedBookmarkColumnWidth else IconBookmarkColumnWidth,
        ),
        role = Role.Image,
        showsText = showsName,
    ) {
        ListBookmarkContent(name = displayName, icon = icon, showsName = showsName)
    }
}
