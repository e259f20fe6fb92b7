package com.cynoro.client.core.model

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil
import kotlin.comparisons.nullsFirst
import kotlin.comparisons.nullsLast

private const val PERCENT = 100.0
private const val MEDIUM_PRIORITY_SCORE = 0.5

private val PRIORITY_COMPARATOR = compareBy<TodoItem> { priorityRank(it.priority) }
/**
 * Lowercased so titles order case-insensitively.
 */
private val TITLE_COMPARATOR = compareBy<TodoItem> { it.title.lowercase() }

// Due date (nulls last), then due time (nulls first), title as the tiebreaker.
private val DUE_DATE_THEN_TITLE_COMPARATOR =
    compareBy<TodoItem, LocalDate?>(nullsLast()) { it.dueDate }
        .thenBy(nullsFirst<LocalTime>()) { it.dueTime }
        .then(TITLE_COMPARATOR)

/**
 * [this] in the given [mode]'s order: items with a due date first, in the mode's order; items without
 * one after them, by title in [HomeSortMode.DUE_DATE] mode and otherwise by priority and then title.
 *
 * @param today the current local date, used for the urgency score.
 * @param weights the weights for [HomeSortMode.URGENCY]; ignored by the others.
 */
fun List<TodoItem>.sortedForHome(
    mode: HomeSortMode,
    today: LocalDate,
    weights: UrgencyWeights = UrgencyWeights(),
): List<TodoItem> {
    // Dated items precede undated ones in every mode; the !! on dueDate below relies on this
    // split.
    val (withDueDate, withoutDueDate) = partition { it.dueDate != null }
    return when (mode) {
        HomeSortMode.DUE_DATE ->
            withDueDate.sortedWith(DUE_DATE_THEN_TITLE_COMPARATOR) +
                withoutDueDate.sortedWith(TITLE_COMPARATOR)

        HomeSortMode.PRIORITY ->
            withDueDate.sortedWith(
                PRIORITY_COMPARATOR
                    .thenBy { it.dueDate!! },
            ) + withoutDueDate.sortedWith(PRIORITY_COMPARATOR.then(TITLE_COMPARATOR))
        HomeSortMode.URGENCY ->
            withDueDate.sortedWith(
                compareByDescending<TodoItem> { urgencyScore(it, today, weights) }
                    .then(TITLE_COMPARATOR),
            ) + withoutDueDate.sortedWith(PRIORITY_COMPARATOR.then(TITLE_COMPARATOR))
    }
}

// Lower rank sorts first; items without priority come after all levels.
private fun priorityRank(priority: Priority?): Int =
    when (priority) {
        Priority.HIGH -> 0
        Priority.MEDIUM -> 1
        Priority.LOW -> 2
        // Ranks 3, one past LOW, so unprioritised items sort after every level.
        null -> Priority.entries.size
    }

// Weighted blend of the priority score and the due-date score; [UrgencyWeights.balance] is the
// due-date share in percent.
private fun urgencyScore(
    item: TodoItem,
    today: LocalDate,
    weights: UrgencyWeights,
): Double {
    // E.g. balance 25 gives weights 0.25 and 0.75: a HIGH item due beyond lookAheadDays scores
    // 0.75, a LOW one due today 0.25.
    val dueDateWeight = weights.balance / PERCENT
    val priorityWeight = 1 - dueDateWeight
    return priorityWeight * priorityScore(item.priority) +
        dueDateWeight * dueDateScore(item.dueDate!!, today, weights.lookAheadDays)
}

private fun priorityScore(priority: Priority?): Double =
    when (priority) {
        Priority.HIGH -> 1.0
        Priority.MEDIUM -> MEDIUM_PRIORITY_SCORE
        Priority.LOW -> 0.0
        // No priority scores like LOW here, whereas the ranking puts it after LOW.
        null -> 0.0
    }

// 1.0 when due today or overdue, falling linearly to 0.0 at lookAheadDays ahead.
private fun dueDateScore(
    dueDate: LocalDate,
    today: LocalDate,
    lookAheadDays: Int,
): Double {
    val daysUntilDue = today.daysUntil(dueDate)
    // With lookAheadDays 7, due in 3 days gives 4/7 ≈ 0.57 and overdue clamps to 1.0.
    // lookAheadDays must be positive: zero yields NaN and a negative value makes coerceIn throw.
    return (lookAheadDays - daysUntilDue).coerceIn(0, lookAheadDays).toDouble() / lookAheadDays
}
