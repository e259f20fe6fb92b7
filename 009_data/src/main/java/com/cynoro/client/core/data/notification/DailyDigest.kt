package com.cynoro.client.core.data.notification

import com.cynoro.client.core.data.home.homeTodoItems
import com.cynoro.client.core.model.DailyDigestSettings
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.NotificationEvent
import com.cynoro.client.core.model.NotificationTarget
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoList
import com.cynoro.client.core.model.UrgencyWeights
import com.cynoro.client.core.model.dueLabel
import com.cynoro.client.core.model.symbol
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/// How many items the digest shows.
const val DIGEST_SIZE = 5

/// The dedup id of the digest notification.
private const val DIGEST_KEY = "digest"

/// The items the digest shows: the home sorting and filtering, cut to the top [DIGEST_SIZE].
fun digestItems(
    items: List<TodoItem>,
    lists: List<TodoList>,
    me: String,
    settings: DailyDigestSettings,
    today: LocalDate,
    weights: UrgencyWeights,
): List<TodoItem> = homeTodoItems(
    items,
    lists,
    me,
    settings.sortMode,
    settings.onlyMine,
    today,
    weights,
).take(DIGEST_SIZE)

/// The digest notification, or null when there is nothing to list. One line per item: list
/// emoji and title, followed by the due label and the priority symbol when present.
fun digestEvent(
    items: List<TodoItem>,
    lists: List<TodoList>,
    now: LocalDateTime,
): NotificationEvent? {
    // An empty selection yields no notification rather than one titled "0 Items".
    if (items.isEmpty()) return null
    // With duplicate list ids the last list wins; items whose list is absent get no emoji.
    val emojiByList = lists.associate { it.id to it.emojiIcon }
    val body = items.joinToString("\n") { item ->
        val emoji = emojiByList[item.listId]
        // Emoji and title join with a space, then the rest with " · ". Example: emoji E, title
        // "Milk", label "Today", no priority gives "E Milk · Today".
        val parts = listOf(listOfNotNull(emoji, item.title).joinToString(" ")) + listOfNotNull(
            dueLabel(item.dueDate, item.dueTime, now)?.text,
            item.priority?.symbol(),
        )
        parts.joinToString(" · ")
    }
    val noun = if (items.size == 1) "Item" else "Items"
    return NotificationEvent(
        dedupId = DIGEST_KEY,
        category = NotificationCategory.DAILY_DIGEST,
        title = "Your day: ${items.size} $noun",
        body = body,
        target = NotificationTarget.ShowHome,
    )
}

/// The next moment the digest is due: today at the configured local time while that is still
/// ahead, otherwise tomorrow at it.
fun nextDigestAt(time: LocalTime, now: Instant, zone: TimeZone): Instant {
    val today = now.toLocalDateTime(zone).date
    val todays = today.atTime(time).toInstant(zone)
    // Strict ">" means that at exactly the configured time this returns tomorrow, while
    // lastDigestAt returns today. Example: 08:00 setting, now 09:00 gives tomorrow 08:00.
    return if (todays > now) todays else today.plus(DatePeriod(days = 1)).atTime(time).toInstant(zone)
}

/// The most recent moment the digest was due: today at the configured local time when that has
/// already arrived, otherwise yesterday at it.
fun lastDigestAt(time: LocalTime, now: Instant, zone: TimeZone): Instant {
    val today = now.toLocalDateTime(zone).date
    val todays = today.atTime(time).toInstant(zone)
    // "<=" pairs with nextDigestAt's ">", so each moment counts as already due, never as both.
    return if (todays <= now) todays else today.minus(DatePeriod(days = 1)).atTime(time).toInstant(zone)
}
