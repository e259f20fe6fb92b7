/*
 * Draws the vertical strip of bookmarks as a lazy column: one bookmark per list, then an
 * invitations bookmark while invitations are pending, then the create bookmark. List bookmarks can
 * be dragged to reorder. That state is created once per composition and shared by every row's row
 * and grip modifiers. Drop targets come from a composition local and are registered per item by
 * key. Only list bookmarks that are neither open nor frozen accept drops, and the invitations and
 * create bookmarks register but refuse. Taps, reorders and creation go back to the caller through
 * the BookmarkActions callbacks.
 */
package com.cynoro.client.feature.lists

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.cynoro.client.core.designsystem.component.BookmarkDrop
import com.cynoro.client.core.designsystem.component.Bookmark
import com.cynoro.client.core.designsystem.component.BookmarkText
import com.cynoro.client.core.designsystem.component.ListBookmarkContent
import com.cynoro.client.core.designsystem.component.DropTargets
import com.cynoro.client.core.designsystem.component.LocalDropTargets
import com.cynoro.client.core.designsystem.component.PremiumSheet
import com.cynoro.client.core.designsystem.component.PremiumStamp
import com.cynoro.client.core.designsystem.component.TourSpot
import com.cynoro.client.core.designsystem.component.dragHandle
import com.cynoro.client.core.designsystem.component.dragReorderRow
import com.cynoro.client.core.designsystem.component.dropTarget
import com.cynoro.client.core.designsystem.component.dropTargetArea
import com.cynoro.client.core.designsystem.component.rememberDragReorderState
import com.cynoro.client.core.designsystem.component.reorderActions
import com.cynoro.client.core.designsystem.component.tourSpot
import com.cynoro.client.core.designsystem.component.needsPremium
import com.cynoro.client.core.designsystem.theme.cynoroColors
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.TodoList

/** Owned lists allowed without Premium. Creating more needs Premium. */
private const val FREE_LISTS = 5

/** The invitations bookmark's drop key. */
private const val INVITATIONS_KEY = "invitations"

/** The create bookmark's drop key. */
private const val CREATE_KEY = "create"

/**
 * The left-hand strip of bookmarks: one per list drawn in its own colour,
 * then the invitations bookmark whenever one is waiting, then the create
 * bookmark.
 */
@Composable
fun BookmarksColumn(
    lists: List<TodoList>,
    open: OpenTab,
    invitationCount: Int,
    width: Dp,
    actions: BookmarkActions,
    modifier: Modifier = Modifier,
    showNames: Boolean = false,
) {
    // Drag keys are list ids, the same keys the LazyColumn items use, so a dragged row and its
    // lazy item always name the same list; finished moves go to actions.onReorder.
    val drag = rememberDragReorderState(
        items = lists,
        key = { it.id },
        onMove = actions.onReorder,
    )
    // This may be null, and dropState then reports None for every bookmark.
    val dropTargets = LocalDropTargets.current

    LazyColumn(
        modifier = modifier
            .width(width)
            .fillMaxHeight()
            .dropTargetArea(dropTargets),
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Stable id keys keep each bookmark's item state attached to its list when the order
        // changes. Compose rejects duplicate keys, so list ids must be unique. The index is only
        // used to build accessibility reorder actions.
        itemsIndexed(lists, key = { _, list -> list.id }) { index, list ->
            val colours = MaterialTheme.cynoroColors.listColour(list.colour.key)
            // Selected only when the open tab is this list's own tab; the invitations tab or
            // another list's tab leaves it false.
            val selected = open == OpenTab.ListTab(list.id)
            // An open or frozen list takes no drop.
            val canDrop = !selected && !list.frozen
            // The drop look and the dropTarget registration both use canDrop, so a bookmark never
            // highlights for a drop it would refuse.
            Bookmark(
                color = colours.color,
                label = list.name,
                showsText = showNames,
                contentColor = colours.onColor,
                isOpen = selected,
                drop = dropState(dropTargets, key = list.id, accepts = canDrop),
                modifier = Modifier
                    .dropTarget(dropTargets, list.id, accepts = canDrop)
                    // The tour anchors only the open bookmark.
                    .then(if (selected) Modifier.tourSpot(TourSpot.OpenListBookmark) else Modifier)
                    // The row first, the grip second.
                    .dragReorderRow(drag, list.id)
                    .dragHandle(drag, list.id)
                    // Reordering through accessibility actions.
                    .semantics {
                        // Built from the current lists and this row's index, so the offered moves
                        // match the row's present position.
                        customActions = reorderActions(lists, index, actions.onReorder)
                    },
                onClick = remember(actions, list) { { actions.onOpen(list) } },
            ) { ListBookmarkContent(list.name, list.icon, showNames) }
        }

        // A count of zero or below leaves the invitations bookmark out entirely rather than
        // showing it empty.
        if (invitationCount > 0) {
            item(key = INVITATIONS_KEY) {
                // Registered as a target that refuses drops, so hovering it during a drag gives no
                // accept feedback.
                InvitationsBookmark(
                    count = invitationCount,
                    isOpen = open == OpenTab.InvitationsTab,
                    showNames = showNames,
                    onClick = actions.onOpenInvitations,
                    modifier = Modifier.dropTarget(dropTargets, INVITATIONS_KEY, accepts = false),
                )
            }
        }

        // Added after every other item, so the create bookmark always ends the strip.
        item(key = CREATE_KEY) {
            NewListBookmark(
                lists = lists,
                showNames = showNames,
                onCreate = actions.onCreate,
                modifier = Modifier
                    .dropTarget(dropTargets, CREATE_KEY, accepts = false)
                    .tourSpot(TourSpot.NewListBookmark),
            )
        }
    }
}

/**
 * Always the last bookmark: create a list. Past the free allowance a tap
 * opens the Premium sheet instead.
 */
@Composable
private fun NewListBookmark(
    lists: List<TodoList>,
    showNames: Boolean,
    onCreate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only owned lists count toward the limit. With five owned and three shared lists, a Premium
    // check makes this true; with four owned it stays false. When needsPremium() is false it is
    // never true.
    val atLimit = needsPremium() && lists.count { it.role == Role.OWNER } >= FREE_LISTS
    // Set true by a tap at the limit and cleared only when the Premium sheet is dismissed.
    var explaining by remember { mutableStateOf(false) }
    if (explaining) PremiumSheet(onDismiss = { explaining = false })
    // This label carries the Premium note even when the bookmark shows no text.
    val label = if (atLimit) {
        "New List, needs Premium"
    } else {
        "New List"
    }

    // The click lambda is remembered on atLimit and onCreate, so it is rebuilt when the limit is
    // crossed and a tap never acts on a stale limit.
    Bookmark(
        label = label,
        isOpen = false,
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        role = androidx.compose.ui.semantics.Role.Button,
        showsText = showNames,
        onClick = remember(atLimit, onCreate) {
            { if (atLimit) explaining = true else onCreate() }
        },
        modifier = modifier,
    ) {
        // No description, because the bookmark's label already names the action.
        Icon(Icons.Outlined.Add, contentDescription = null)
        if (showNames) {
            BookmarkText("New List")
            // The stamp appears only beside the visible text; without names the limit shows up
            // only in the label and the tap behaviour.
            if (atLimit) PremiumStamp(Modifier.padding(start = 6.dp))
        }
    }
}

/**
 * The invitations bookmark; shown only while invitations are pending.
 */
@Composable
private fun InvitationsBookmark(
    count: Int,
    isOpen: Boolean,
    showNames: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pending count goes into the label, so it is still announced when only the icon is drawn.
    Bookmark(
        label = "Invitations, $count pending",
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        isOpen = isOpen,
        showsText = showNames,
        modifier = modifier,
        onClick = onClick,
    ) {
        // With names shown, icon and text sit side by side and the count is folded into the text.
        if (showNames) {
            Icon(
                imageVector = Icons.Outlined.Mail,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            // With a count of 3 this reads "Invitations · 3".
            BookmarkText("Invitations · $count")
        } else {
            // Without names, the count sits under the icon.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = Icons.Outlined.Mail,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                // The bare count stands in for the hidden text, directly under the icon.
                Text(
                    text = count.toString(),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * What the pointer says about one bookmark.
 */
private fun dropState(targets: DropTargets?, key: Any, accepts: Boolean): BookmarkDrop {
    // A missing target registry or a refusing bookmark short-circuits to None before any pointer
    // state is read.
    if (targets == null || !accepts) return BookmarkDrop.None
    return when {
        // Hovered is checked before dragging. While a list is dragged over this key the result is
        // Hovered, while it is dragged elsewhere it is Accepts, and with no drag it is None.
        targets.hovered == key -> BookmarkDrop.Hovered
        targets.isDragging -> BookmarkDrop.Accepts
        else -> BookmarkDrop.None
    }
}
