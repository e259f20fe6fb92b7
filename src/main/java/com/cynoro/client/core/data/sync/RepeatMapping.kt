package com.cynoro.client.core.data.sync

import com.cynoro.client.core.database.SeriesEntity
import com.cynoro.client.core.model.NthWeekday
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.network.dto.NthWeekdayBody
import com.cynoro.client.core.network.dto.RepeatBody
import com.cynoro.client.core.network.dto.RepeatResponseBody
import kotlinx.datetime.DayOfWeek

/**
 * DTO / entity ↔ domain [Repeat] conversions. Each direction is total except
 * [SeriesEntity.toRepeat], which tolerates a partially-populated nth-weekday:
 * [SeriesEntity.weekOfMonth] and [SeriesEntity.monthWeekday] are both nullable,
 * and a row with only one of them set degrades to "no nth-weekday" rather than
 * throwing.
 */

fun Repeat.toSettings(): RepeatSettings = RepeatSettings(
    intervalCount = intervalCount,
    intervalUnit = intervalUnit,
    schedule = schedule,
    revealLeadDays = revealLeadDays,
    weekdays = weekdays.sorted(),
    nthWeekday = nthWeekday?.let { NthWeekdaySettings(it.week, it.weekday) },
)

/**
 * Weekdays pass through in their current order. Settings built by toSettings are already sorted,
 * so those bodies list weekdays in DayOfWeek order.
 */
fun RepeatSettings.toBody(): RepeatBody = RepeatBody(
    intervalCount = intervalCount,
    intervalUnit = intervalUnit,
    schedule = schedule,
    revealLeadDays = revealLeadDays,
    weekdays = weekdays,
    nthWeekday = nthWeekday?.let { NthWeekdayBody(it.week, it.weekday) },
)

/**
 * toSet drops duplicate weekdays from the response and keeps first-seen order.
 */
fun RepeatResponseBody.toRepeat(): Repeat = Repeat(
    intervalCount = intervalCount,
    intervalUnit = intervalUnit,
    schedule = schedule,
    revealLeadDays = revealLeadDays,
    weekdays = weekdays.toSet(),
    nthWeekday = nthWeekday?.let { NthWeekday(it.week, it.weekday) },
)

fun SeriesEntity.toRepeat(): Repeat = Repeat(
    intervalCount = intervalCount.toInt(),
    intervalUnit = intervalUnit,
    schedule = schedule,
    revealLeadDays = revealLeadDays.toInt(),
    weekdays = decodeWeekdays(weekdays),
    nthWeekday = weekOfMonth?.let { week ->
        monthWeekday?.let { NthWeekday(week, it) }
    },
)

/**
 * Encodes a weekday set into the entity's nullable CSV column: `null` for the
 * empty case so the column is truly absent rather than an empty string, otherwise
 * the weekday names in their canonical order, joined by commas
 * (e.g. `"MONDAY,WEDNESDAY,FRIDAY"`). Order is canonicalised so two equal sets
 * always encode identically.
 */
fun encodeWeekdays(weekdays: Collection<DayOfWeek>): String? =
    if (weekdays.isEmpty()) null else weekdays.sorted().joinToString(",")

/**
 * Inverse of [encodeWeekdays]. `null` → empty set; blank entries are skipped.
 * The resulting set keeps the encoded order.
 */
fun decodeWeekdays(encoded: String?): Set<DayOfWeek> {
    // An empty string is also handled, since its single blank piece is filtered out.
    if (encoded == null) return emptySet()
    // DayOfWeek.valueOf throws IllegalArgumentException on any entry that is not an exact enum
    // name, including one with surrounding spaces, so a malformed row fails the whole read.
    // Repeated names collapse to one.
    return encoded.split(",")
        .filter { it.isNotBlank() }
        .map { DayOfWeek.valueOf(it) }
        .toCollection(LinkedHashSet())
}
