/*
 * Checks sortedForHome in each sort mode, on fixed items and a fixed today. The urgency test
 * passes UrgencyWeights and feeds its inputs in the opposite order to the expected result, so only
 * the weights decide.
 */
package com.cynoro.client.feature.home

import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UrgencyWeights
import com.cynoro.client.core.model.sortedForHome
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/** The order Home (and the daily digest) lists items in. */
class HomeSortingTest {

    /**
     * A fixed date keeps the order independent of the clock.
     */
    private val today = LocalDate(2026, 3, 10)

    private val urgentLow = item("Pay rent", LocalDate(2026, 3, 10), priority = Priority.LOW)
    private val laterHigh = item("Book flights", LocalDate(2026, 3, 20), priority = Priority.HIGH)
    private val morning = item("Call mum", LocalDate(2026, 3, 12), LocalTime(9, 0))
    private val allDay = item("buy stamps", LocalDate(2026, 3, 12))
    private val undatedMedium = item("Read book", priority = Priority.MEDIUM)
    private val undatedNone = item("Archive mail")
    /**
     * Listed out of order, so the expected lists can only come from the sort itself.
     */
    private val items = listOf(undatedNone, laterHigh, morning, undatedMedium, urgentLow, allDay)

    @Test
    fun dueDateOrderPutsTheEarliestFirstAndUndatedItemsLastByTitle() {
        // Mar 10 first, then the two Mar 12 items with the all-day one before 09:00, then Mar 20.
        // Undated items follow by title, so "Archive mail" precedes "Read book" regardless of
        // priority.
        assertEquals(
            listOf(urgentLow, allDay, morning, laterHigh, undatedNone, undatedMedium),
            items.sortedForHome(HomeSortMode.DUE_DATE, today),
        )
    }

    @Test
    fun priorityOrderPutsHighFirstAndNoPriorityAfterLow() {
        assertEquals(
            listOf(laterHigh, urgentLow, morning, allDay, undatedMedium, undatedNone),
            items.sortedForHome(HomeSortMode.PRIORITY, today),
        )
    }

    @Test
    fun urgencyBlendsPriorityAndNearnessByTheUsersBalance() {
        // Balance 100 leans fully to nearness and 0 fully to priority, both over a 14-day
        // look-ahead.
        val dueFirst = UrgencyWeights(balance = 100, lookAheadDays = 14)
        val priorityFirst = UrgencyWeights(balance = 0, lookAheadDays = 14)

        // Pay rent (due today but LOW) beats Book flights (ten days out but HIGH) when nearness
        // wins, and the reverse holds when priority wins.
        assertEquals(listOf(urgentLow, laterHigh), listOf(laterHigh, urgentLow).sortedForHome(HomeSortMode.URGENCY, today, dueFirst))
        assertEquals(listOf(laterHigh, urgentLow), listOf(urgentLow, laterHigh).sortedForHome(HomeSortMode.URGENCY, today, priorityFirst))
    }

    /**
     * Builds an item whose title doubles as its id. List, ordering key and timestamps are
     * identical, so only dates, priority and title can separate items.
     */
    private fun item(title: String, dueDate: LocalDate? = null, dueTime: LocalTime? = null, priority: Priority? = null) =
        TodoItem(
            id = TodoItemId(title),
            listId = ListId("list"),
            title = title,
            description = null,
            dueDate = dueDate,
            dueTime = dueTime,
            priority = priority,
            orderingKey = "a",
            createdAt = Instant.fromEpochSeconds(0),
            updatedAt = Instant.fromEpochSeconds(0),
        )
}
