/*
 * Checks the pure model rules: ordering keys from OrderingKeyGenerator, the due-date windows of
 * DueChoice, dueLabel wording relative to a given moment, and numeric parsing and comparison of
 * AppVersion.
 */
package com.cynoro.client.core.model

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ModelRulesTest {
    @Test
    fun orderingKeysFollowTheLastAndFitBetweenNeighbours() {
        // next(null) starts a sequence, and each key must sort after the key passed in when
        // compared as plain strings.
        val first = OrderingKeyGenerator.next(null)
        val second = OrderingKeyGenerator.next(first)
        assertTrue(first < second)
        val middle = OrderingKeyGenerator.between(first, second)
        assertTrue(first < middle && middle < second)
        // Splitting again between first and the new middle checks that repeated inserts into the
        // same gap still find room.
        val closer = OrderingKeyGenerator.between(first, middle)
        assertTrue(first < closer && closer < middle)
        // A null lower bound means inserting before the first key.
        assertTrue(OrderingKeyGenerator.between(null, first) < first)
    }

    @Test
    fun dueChoicesMatchTheirWindow() {
        val today = LocalDate(2026, 3, 10)
        assertTrue(DueChoice.OVERDUE.matches(LocalDate(2026, 3, 9), today))
        assertFalse(DueChoice.OVERDUE.matches(today, today))
        assertTrue(DueChoice.TODAY.matches(today, today))
        // NEXT_3_DAYS includes the third day after today and excludes the fourth.
        assertTrue(DueChoice.NEXT_3_DAYS.matches(LocalDate(2026, 3, 13), today))
        assertFalse(DueChoice.NEXT_3_DAYS.matches(LocalDate(2026, 3, 14), today))
        assertFalse(DueChoice.NEXT_7_DAYS.matches(null, today))
        assertTrue(DueChoice.NO_DUE_DATE.matches(null, today))
    }

    @Test
    fun dueLabelsNameTheDayAndMarkWhatIsOverdue() {
        val now = LocalDateTime(2026, 3, 10, 10, 0)
        assertNull(dueLabel(null, null, now))
        assertEquals(DueLabel("Today", false), dueLabel(now.date, null, now))
        // A due time already past on today's date makes today's label overdue and adds the time.
        assertEquals(DueLabel("overdue: Today 09:30", true), dueLabel(now.date, LocalTime(9, 30), now))
        assertEquals(DueLabel("Tomorrow", false), dueLabel(LocalDate(2026, 3, 11), null, now))
        assertEquals(DueLabel("Fri", false), dueLabel(LocalDate(2026, 3, 13), null, now))
        assertEquals(DueLabel("17 Mar", false), dueLabel(LocalDate(2026, 3, 17), null, now))
        // This overdue date lies in a different year from now, and its label includes the year.
        assertEquals(DueLabel("overdue: 1 Jan 2025", true), dueLabel(LocalDate(2025, 1, 1), null, now))
    }

    @Test
    fun appVersionsCompareByNumberAndPrintAsParsed() {
        val parsed = AppVersion.parse("1.10.0")!!
        assertEquals("1.10.0", parsed.toString())
        // 1.10.0 ranks above 1.9.9, so the parts compare as numbers, not as text.
        assertTrue(parsed > AppVersion.parse("1.9.9")!!)
        assertNull(AppVersion.parse("1.x"))
    }
}
