package com.cynoro.client.feature.todoitem

import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.NthWeekday
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Schedule
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.WeekOfMonth
import com.cynoro.client.feature.todoitem.edit.TodoItemEditUiState
import com.cynoro.client.feature.todoitem.edit.repeatPresets
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/** The rules the item jobs rest on: repeat presets and what counts as an unsaved edit. */
class TodoItemRulesTest {

    @Test
    fun presetsFollowTheDueDateAndKeepTheChosenScheduleAndRevealDays() {
        // Tuesday 31 March 2026: the fifth Tuesday, so only "last Tuesday" is offered.
        val presets = repeatPresets(LocalDate(2026, 3, 31))
        assertEquals(
            listOf(IntervalUnit.DAYS, IntervalUnit.WEEKS, IntervalUnit.WEEKS, IntervalUnit.WEEKS, IntervalUnit.MONTHS, IntervalUnit.MONTHS, IntervalUnit.YEARS),
            presets.map { it.intervalUnit },
        )
        assertEquals(NthWeekday(WeekOfMonth.LAST, DayOfWeek.TUESDAY), presets[5].nthWeekday)
        // Monday 27 April 2026: the fourth Monday and also the last one.
        assertEquals(
            listOf(NthWeekday(WeekOfMonth.FOURTH, DayOfWeek.MONDAY), NthWeekday(WeekOfMonth.LAST, DayOfWeek.MONDAY)),
            repeatPresets(LocalDate(2026, 4, 27)).mapNotNull { it.nthWeekday },
        )

        val current = Repeat(schedule = Schedule.FLOATING, revealLeadDays = 2)
        val biweekly = current.withRuleOf(presets[3])
        assertEquals(Repeat(intervalCount = 2, intervalUnit = IntervalUnit.WEEKS, schedule = Schedule.FLOATING, revealLeadDays = 2), biweekly)
        assertTrue(biweekly.hasRuleOf(presets[3]))
        // A weekday rule is always counted from the due date.
        val workingDays = current.withRuleOf(presets[1])
        assertEquals(Schedule.FIXED, workingDays.schedule)
        assertEquals(5, workingDays.weekdays.size)
        assertEquals(2, workingDays.revealLeadDays)
    }

    @Test
    fun onlyTheSavedFieldsCountAsUnsavedChanges() {
        val loaded = TodoItemEditUiState(isCreateMode = false, isLoading = false, title = "Brunch", repeatSettings = Repeat())
            .let { it.copy(loadedFields = it.editedFields()) }
        assertFalse(loaded.hasUnsavedChanges)

        listOf(
            loaded.copy(title = "Dinner"),
            loaded.copy(description = "Eggs"),
            loaded.copy(dueDate = LocalDate(2030, 1, 1)),
            loaded.copy(dueTime = LocalTime(9, 0)),
            loaded.copy(priority = com.cynoro.client.core.model.Priority.HIGH),
            loaded.copy(reminderOffset = com.cynoro.client.core.model.ReminderOffset.DAYS_1),
            loaded.copy(assigneeIds = setOf(com.cynoro.client.core.model.UserId("u1"))),
            loaded.copy(repeatEnabled = true),
        ).forEach { assertTrue(it.hasUnsavedChanges, "$it") }

        val item = TodoItemId("t1")
        listOf(
            // Saved at once, or chosen elsewhere: never held back by the form.
            loaded.copy(subitems = listOf(Subitem(SubitemId("s1"), item, "Eggs", false, "a0"))),
            loaded.copy(attachments = listOf(Attachment(AttachmentId("a1"), item, "plan.txt", "text/plain", 7, Instant.fromEpochSeconds(0)))),
            loaded.copy(currentListId = ListId("l2")),
            // Repeat settings only count while repeat is on.
            loaded.copy(repeatSettings = Repeat(intervalCount = 3)),
        ).forEach { assertFalse(it.hasUnsavedChanges, "$it") }

        // A new form has nothing loaded to differ from.
        assertFalse(TodoItemEditUiState(isCreateMode = true, title = "Milk").hasUnsavedChanges)
    }
}
