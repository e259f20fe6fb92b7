/*
 * Lets the user pick a list icon from emoji and pictogram categories, and draws a chosen icon
 * beside its name. IconPicker keeps one tab index that spans both catalogs: indices below the
 * emoji category count address emoji categories, and the rest address pictogram categories shifted
 * by that count. The tab row and the grid both read that index. The picker never stores the
 * selection itself; it only reports picks through onSelect and highlights whatever the caller
 * passes back. ListIconGlyph picks between a pictogram and emoji text, and ListLabel sizes that
 * glyph from its text style and passes its colour on.
 */
package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cynoro.client.core.model.ListIcon

/**
 * The grid's row count and its height both come from this value, so changing it resizes the
 * picker.
 */
private const val PICKER_ROWS = 4
private val CELL_SIZE = 48.dp

/**
 * A picker over [ListIcon]'s two tiers: one tab per [EmojiCatalog] category, followed by one tab
 * per [PictogramCatalog] category. Every tab shows a horizontally scrolling 4-row grid of a fixed
 * height.
 */
@Composable
fun IconPicker(
    selected: ListIcon,
    onSelect: (ListIcon) -> Unit,
    modifier: Modifier = Modifier,
) {
    val emojiTabs = EmojiCatalog.categories
    val pictogramTabs = PictogramCatalog.categories
    // Open on whichever tab holds the current pick.
    val initialTab =
        remember {
            // With three emoji categories and the pick in pictogram category 1, the start tab is 3
            // + 1 = 4. If neither catalog holds the pick, indexOfFirst gives -1, and the emoji
            // branch clamps that to tab 0.
            val symbolTab =
                pictogramTabs.indexOfFirst { tab -> tab.pictograms.any { it.key == selected.pictogram } }
            if (symbolTab < 0) {
                emojiTabs.indexOfFirst { it.emojis.contains(selected.emoji) }.coerceAtLeast(0)
            } else {
                emojiTabs.size + symbolTab
            }
        }
    // initialTab is only read the first time, so later changes to selected do not move the tab.
    // rememberSaveable keeps the user's tab across recreation.
    var tab by rememberSaveable { mutableIntStateOf(initialTab) }
    Column(modifier = modifier) {
        PrimaryScrollableTabRow(
            selectedTabIndex = tab,
            edgePadding = 0.dp,
        ) {
            // Emoji tabs come first, so their positions in the row equal their category indices.
            emojiTabs.forEachIndexed { index, category ->
                Tab(
                    selected = tab == index,
                    onClick = { tab = index },
                    modifier = Modifier.semantics { contentDescription = category.label },
                    text = { Text(text = category.icon, fontSize = 20.sp) },
                )
            }
            // Each pictogram category needs at least one entry, because first() throws on an empty
            // list.
            pictogramTabs.forEachIndexed { index, category ->
                Tab(
                    selected = tab == emojiTabs.size + index,
                    onClick = { tab = emojiTabs.size + index },
                    // The tab shows the category's first outline.
                    modifier = Modifier.semantics { contentDescription = "${category.label} symbols" },
                    icon = { Icon(imageVector = category.pictograms.first().vector, contentDescription = null) },
                )
            }
        }
        // Fixed to four rows of CELL_SIZE whatever the selected tab holds.
        LazyHorizontalGrid(
            rows = GridCells.Fixed(PICKER_ROWS),
            modifier = Modifier
                .fillMaxWidth()
                .height(CELL_SIZE * PICKER_ROWS),
        ) {
            // The same offset as the tab row splits the index: below emojiTabs.size it is an emoji
            // category, and otherwise tab minus that size is a pictogram category.
            if (tab < emojiTabs.size) {
                // key = the emoji itself.
                val emojis = emojiTabs[tab].emojis
                // Lazy grid keys must be unique, so an emoji may appear only once within a
                // category.
                items(emojis, key = { it }) { emoji ->
                    IconCell(
                        isSelected = emoji == selected.emoji && selected.pictogram == null,
                        onClick = { onSelect(ListIcon(emoji = emoji)) },
                    ) {
                        Text(text = emoji, fontSize = 18.sp)
                    }
                }
            } else {
                val pictograms = pictogramTabs[tab - emojiTabs.size].pictograms
                // A pick stores the fallbackEmoji together with the key. ListIconGlyph then still
                // has text to show if find returns nothing for the key.
                items(pictograms, key = { it.key }) { pictogram ->
                    IconCell(
                        isSelected = selected.pictogram == pictogram.key,
                        onClick = { onSelect(ListIcon(emoji = pictogram.fallbackEmoji, pictogram = pictogram.key)) },
                    ) {
                        // Decorative beside the cell's own click semantics.
                        Icon(imageVector = pictogram.vector, contentDescription = null)
                    }
                }
            }
        }
    }
}

@Composable
private fun IconCell(
    isSelected: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Selection is shown only by the container colour here, and reported to accessibility through
    // the selected semantics below.
    val background = if (isSelected) {
        MaterialTheme.colorScheme.secondaryContainer
    } else {
        MaterialTheme.colorScheme.surface
    }
    // clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded 8.dp corners. aspectRatio keeps each cell square within its row height.
    Box(
        modifier = Modifier
            .padding(2.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { selected = isSelected },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Renders a [ListIcon] at [size]: the pictogram in the current content colour when its key names
 * one, otherwise the emoji as text.
 */
@Composable
fun ListIconGlyph(
    icon: ListIcon,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
) {
    // Whether a pictogram is drawn depends only on find returning one. Otherwise the emoji text is
    // shown.
    val pictogram = PictogramCatalog.find(icon.pictogram)
    if (pictogram != null) {
        Icon(imageVector = pictogram.vector, contentDescription = null, modifier = modifier.size(size))
    } else {
        val density = LocalDensity.current
        // toSp divides by the font scale, so the emoji renders at about size whatever the user's
        // text scaling. For example, 20.dp at scale 1.3 becomes about 15.4.sp, which draws at
        // 20.dp.
        Text(text = icon.emoji, modifier = modifier, fontSize = with(density) { size.toSp() })
    }
}

/**
 * A list name with its icon before it. [color] also reaches the pictogram through
 * [LocalContentColor].
 */
@Composable
fun ListLabel(
    icon: ListIcon,
    name: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
) {
    // The glyph's size is taken from the name's font size. For example, 16.sp at font scale 1.0
    // gives a 16.dp glyph.
    val density = LocalDensity.current
    // Sized off the same style that draws the name.
    val glyphSize = with(density) { style.fontSize.toDp() }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // takeOrElse falls back to whatever was in scope, so Unspecified keeps the current content colour.
        CompositionLocalProvider(LocalContentColor provides color.takeOrElse { LocalContentColor.current }) {
            // The glyph takes no colour argument. It reads the LocalContentColor provided just
            // above, which is how color reaches a pictogram.
            ListIconGlyph(icon = icon, size = glyphSize)
            Text(text = name, color = color, style = style)
        }
    }
}
