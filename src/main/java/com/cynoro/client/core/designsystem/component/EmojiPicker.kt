/*
 * Shows an emoji chooser as a scrollable row of category tabs above a fixed-height grid holding
 * the emojis of the active tab. The caller owns the selected emoji and passes it back in, which
 * highlights the matching cell. The tab index is local saveable state and starts at the category
 * that contains the selection. Tapping a cell only reports that emoji through onSelect.
 */
package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A fixed height bounds the lazy grid inside the Column and keeps the picker the same size
 * whichever category is shown.
 */
private val PICKER_HEIGHT = 220.dp

/**
 * 카테고리 탭 + 그리드로 구성된 자체 이모지 선택기.
 */
@Composable
fun EmojiPicker(
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val categories = EmojiCatalog.categories
    // 선택된 이모지가 들어있는 카테고리로 초기 탭 결정.
    val initialTab = remember { categories.indexOfFirst { selected in it.emojis }.coerceAtLeast(0) }
    // The saved tab survives recreation, and initialTab is only used when nothing was saved.
    var tab by rememberSaveable { mutableIntStateOf(initialTab) }

    Column(modifier = modifier) {
        PrimaryScrollableTabRow(selectedTabIndex = tab, edgePadding = 0.dp) {
            categories.forEachIndexed { index, category ->
                Tab(
                    selected = tab == index,
                    onClick = { tab = index },
                    modifier = Modifier.semantics { contentDescription = category.label },
                    text = { Text(text = category.icon, fontSize = 20.sp) },
                )
            }
        }

        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 44.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(PICKER_HEIGHT),
        ) {
            // The emoji string is the item key, so each emoji may appear only once within a
            // category.
            items(categories[tab].emojis, key = { it }) { emoji ->
                EmojiCell(
                    emoji = emoji,
                    isSelected = emoji == selected,
                    onClick = { onSelect(emoji) },
                )
            }
        }
    }
}

@Composable
private fun EmojiCell(
    emoji: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val background = if (isSelected) {
        MaterialTheme.colorScheme.secondaryContainer
    } else {
        MaterialTheme.colorScheme.surface
    }
    Box(
        modifier = Modifier
            .padding(2.dp)
            .aspectRatio(1f, matchHeightConstraintsFirst = false)
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.selected = isSelected },
        contentAlignment = Alignment.Center,
    ) {
        Text(text = emoji, fontSize = 24.sp)
    }
}
