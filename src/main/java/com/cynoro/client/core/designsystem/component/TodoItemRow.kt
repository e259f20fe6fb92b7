package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.cynoro.client.core.designsystem.theme.cynoroColors
import com.cynoro.client.core.model.DueLabel
import com.cynoro.client.core.model.ListIcon
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.dueLabel

import kotlin.time.Clock

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

private val MARKER_SIZE = 14.dp
private const val MARKER_INSET = 0.1f
private const val MEDIUM_DOT_SCALE = 0.8f
private val ROW_MIN_HEIGHT = 48.dp
private val TEXT_PADDING = 6.dp

/**
 * The todo item currently open, if any. Rows whose item matches it highlight themselves;
 * null means no item is open.
 */
val LocalOpenTodoItem = compositionLocalOf<TodoItemId?> { null }

private val LIST_ICON_SIZE = 18.dp

/**
 * The shared layout of a todo item row: the title plus a details line (due date, repeat
 * indicator, priority, assignees, public-link marker) rendered as compact text/markers.
 * Tapping the row calls [onOpen]; [leading] and [trailing] are optional slots on either side.
 */
@Composable
fun TodoItemRow(
    item: TodoItem,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    listIcon: ListIcon? = null,
    now: LocalDateTime = rememberNow(),
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Highlight the row currently open with the secondary-container color.
    val openItem = LocalOpenTodoItem.current
    val selected = openItem == item.id
    val background =
        if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
    // The highlight is applied to the outer column, so it also sits behind the divider.
    Column(modifier = modifier.fillMaxWidth().background(background)) {
        // The click modifier comes before the horizontal padding, so the tap target also covers
        // the 8dp side padding and at least the 48dp minimum height.
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(min = ROW_MIN_HEIGHT)
                    .clickable(onClick = onOpen)
                    .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading?.invoke()
            // The weight lets the title column take whatever width the leading and trailing slots
            // leave over.
            Row(modifier = Modifier.weight(1f).padding(vertical = TEXT_PADDING)) {
                // The list's icon sits inline before the item title, top-aligned with the
                // first text line.
                listIcon?.let {
                    ListIconGlyph(
                        icon = it,
                        modifier = Modifier.padding(top = 2.dp, end = 6.dp),
                        size = LIST_ICON_SIZE,
                    )
                }

                Column {
                    Text(item.title, style = MaterialTheme.typography.bodyLarge)
                    Details(item, now)
                }
            }
            trailing?.invoke()
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/**
 * Row of "·"-separated detail segments; renders nothing when there are no segments.
 */
@Composable
private fun Details(item: TodoItem, now: LocalDateTime) {
    // A null label means no due text is shown, though the repeat glyph can still appear on its
    // own.
    val due = dueLabel(item.dueDate, item.dueTime, now)
    // A schedule only displays while the item is still active.
    val repeat = item.repeat?.takeIf { item.archivedAt == null }
    // Segments display in the order they are added here: due/repeat group, priority, assignees,
    // public link.
    val segments = buildList<@Composable () -> Unit> {
        if (due != null || repeat != null) {
            // The due date and its repeat indicator shown as a single grouped unit.
            add {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    due?.let { DueText(it) }
                    // The start gap only applies when due text comes before the glyph, so a
                    // repeat-only group lines up flush with the rest of the details line.
                    repeat?.let { RepeatMarker(it, item.dueDate, Modifier.padding(start = if (due != null) 4.dp else 0.dp)) }
                }
            }
        }
        item.priority?.let { priority -> add { PriorityMarker(priority) } }
        if (item.assignees.isNotEmpty()) add { AssigneeBadges(item.assignees) }
        if (item.isSharedPublicly) add { PublicLinkMarker() }
    }
    // Returning early means an item with no details gets no empty row and no extra 2dp top
    // padding.
    if (segments.isEmpty()) return
    Row(
        modifier = Modifier.padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A dot goes before every segment except the first, so n segments produce n − 1
        // separators.
        segments.forEachIndexed { index, segment ->
            if (index > 0) {
                Text(
                    "·",
                    modifier = Modifier.padding(horizontal = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            segment()
        }
    }
}

/**
 * A small link glyph shown in the item details while the item is shared via a public link.
 */
@Composable
fun PublicLinkMarker(modifier: Modifier = Modifier) {
    Icon(
        Icons.Outlined.Link,
        contentDescription = "Shared by public link",
        modifier = modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * A repeat glyph whose content description spells out the repeat rule.
 */
@Composable
private fun RepeatMarker(repeat: Repeat, dueDate: LocalDate?, modifier: Modifier = Modifier) {
    // The spoken description uses the due date as well as the rule, so it changes when the due
    // date changes.
    val description = repeatsDescription(repeat, dueDate)
    Icon(
        Icons.Outlined.Repeat,
        contentDescription = description,
        modifier = modifier.size(MARKER_SIZE),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A due-date label in a small single-line text; overdue dates render error-colored. */
@Composable
private fun DueText(due: DueLabel) {
    // The label never wraps, which keeps the grouped due/repeat unit on one line.
    Text(
        text = due.text,
        color =
            if (due.overdue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * Priority rendered as a small color-coded shape — a filled circle (medium), an upward
 * triangle (high), or a downward triangle (low) — with the level also exposed to screen
 * readers through [semantics].
 */
@Composable
fun PriorityMarker(priority: Priority, modifier: Modifier = Modifier) {
    val color = priorityColor(priority)
    Canvas(
        modifier =
            modifier.size(MARKER_SIZE).semantics {
                // Screen readers get the level as text, because the shape and color alone carry no
                // meaning for them.
                contentDescription = "${priority.displayName()} priority"
            }
    ) {
        val inset = size.minDimension * MARKER_INSET
        val left = inset
        val right = size.width - inset
        val top = inset
        val bottom = size.height - inset
        when (priority) {
            // The inset is a tenth of the smaller side, so a 14dp marker leaves an 11.2dp drawing
            // span, and the medium dot gets a radius of 11.2 / 2 × 0.8 = 4.48dp.
            Priority.MEDIUM ->
                drawCircle(color, radius = (right - left) / 2 * MEDIUM_DOT_SCALE)
            // For high priority the apex sits at the top center, so the triangle points up; low
            // priority mirrors this with the apex at the bottom center.
            Priority.HIGH ->
                drawPath(triangle(Offset(center.x, top), Offset(right, bottom), Offset(left, bottom)), color)
            Priority.LOW ->
                drawPath(triangle(Offset(left, top), Offset(right, top), Offset(center.x, bottom)), color)
        }
    }
}

/**
 * Closing the path joins the last vertex back to the first, so the filled shape is a full
 * triangle.
 */
private fun triangle(a: Offset, b: Offset, c: Offset) =
    Path().apply {
        moveTo(a.x, a.y)
        lineTo(b.x, b.y)
        lineTo(c.x, c.y)
        close()
    }

/** Priority color from the themed palette. */
@Composable
fun priorityColor(priority: Priority): Color =
    when (priority) {
        Priority.MEDIUM -> MaterialTheme.cynoroColors.priorityMedium
        Priority.HIGH -> MaterialTheme.cynoroColors.priorityHigh
        Priority.LOW -> MaterialTheme.cynoroColors.priorityLow
    }

/**
 * The current moment as a [LocalDateTime] in the system time zone, captured once when first
 * composed and kept afterwards.
 */
@Composable
private fun rememberNow(): LocalDateTime =
    remember { Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()) }
