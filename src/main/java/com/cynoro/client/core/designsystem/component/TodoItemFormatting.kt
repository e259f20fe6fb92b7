package com.cynoro.client.core.designsystem.component

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Schedule
import com.cynoro.client.core.model.WeekOfMonth
import com.cynoro.client.core.model.shortDate
import com.cynoro.client.core.model.shortName
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Named constants for the ordinal-suffix rule in Int.ordinal.
 */
private const val TEN = 10
private const val HUNDRED = 100
private const val ONE = 1
private const val TWO = 2
private const val THREE = 3
private const val ELEVEN = 11
private const val THIRTEEN = 13

/** Mon–Fri, the "every weekday" recurrence. */
private val WORKING_DAYS = setOf(
    DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
    DayOfWeek.THURSDAY, DayOfWeek.FRIDAY,
)

/**
 * For example, a priority named HIGH shows as "High".
 */
fun Priority.displayName(): String = name.lowercase().replaceFirstChar { it.uppercase() }

/**
 * The secondary line for a todo item: the due date (with its time, if any), then the
 * priority label, joined by " · ". Returns `null` when there is nothing to show.
 */
fun todoItemSubtitle(
    dueDate: LocalDate?,
    dueTime: LocalTime?,
    priority: Priority?,
): String? {
    val parts = mutableListOf<String>()
    // A due time is shown only alongside a due date; a time without a date is dropped.
    dueDate?.let { date -> parts += if (dueTime != null) "$date $dueTime" else date.toString() }
    priority?.let { parts += it.displayName() }
    // With no date and no priority, the joined string is empty, so the result is null.
    return parts.joinToString(" · ").ifBlank { null }
}

/** The short two-part repeat summary shown on the repeat row, e.g. "Weekly · from the due date". */
fun repeatSummary(repeat: Repeat, dueDate: LocalDate? = null): String {
    val rule = repeatRuleInWords(repeat, dueDate)
    // A weekday-only recurrence has no anchor phrase.
    if (repeat.isWeekdayRule) return rule
    // The anchor phrase depends only on the schedule. Adding a Schedule value makes this when fail
    // to compile until it is handled.
    val from = when (repeat.schedule) {
        Schedule.FIXED -> "from the due date"
        Schedule.FLOATING -> "from completion"
    }
    return "$rule · $from"
}

/** The recurrence rule in words only, e.g. an interval with no day restriction is "Every 2 weeks". */
fun repeatRuleInWords(repeat: Repeat, dueDate: LocalDate? = null): String {
    val unit = repeat.intervalUnit
    return when {
        // Exactly one week per repeat plus the exact Mon-Fri set reads as this named phrase.
        repeat.intervalCount == 1 && unit == IntervalUnit.WEEKS &&
            repeat.weekdays == WORKING_DAYS -> "Every weekday (Mon–Fri)"
        else -> {
            val on = repeatDays(repeat, dueDate)
            if (on == null) repeatEvery(repeat) else "${repeatEvery(repeat)} on $on"
        }
    }
}

/** The interval part of a recurrence in words, e.g. "Daily", "Every 2 weeks". */
private fun repeatEvery(repeat: Repeat): String {
    // A count of 1 uses the adverb form. Any other count spells out the number, e.g. 3 MONTHS
    // gives "Every 3 months".
    return if (repeat.intervalCount == 1) when (repeat.intervalUnit) {
        IntervalUnit.DAYS -> "Daily"
        IntervalUnit.WEEKS -> "Weekly"
        IntervalUnit.MONTHS -> "Monthly"
        IntervalUnit.YEARS -> "Yearly"
    } else "Every ${repeat.intervalCount} ${repeat.intervalUnit.plural()}"
}

/**
 * The day part of a recurrence in words, or null when it has no explicit day (so
 * [repeatEvery] stands alone). One weekday is spelled out, several are listed by short
 * name; the due-date fallback names the resolved weekday / day-of-month / date.
 */
private fun repeatDays(repeat: Repeat, dueDate: LocalDate?): String? {
    val nth = repeat.nthWeekday
    // Explicit weekdays win over an nth weekday, which wins over the due-date fallback.
    return when {
        repeat.weekdays.size == 1 -> repeat.weekdays.single().fullName()
        // Sorted in DayOfWeek order, so Monday comes first whatever order the set was built in.
        repeat.weekdays.isNotEmpty() ->
            repeat.weekdays.sorted().joinToString(", ") { it.shortName() }
        // Nth selection, e.g. "the 3rd Wednesday".
        nth != null -> "the ${nth.week.ordinalName()} ${nth.weekday.fullName()}"
        dueDate == null -> null
        else -> when (repeat.intervalUnit) {
        // A daily rule never gets a day phrase, even when a due date is known.
        IntervalUnit.DAYS -> null
        IntervalUnit.WEEKS -> dueDate.dayOfWeek.fullName()
        // A due date on the 22nd gives "the 22nd", as in "Monthly on the 22nd".
        IntervalUnit.MONTHS -> "the ${dueDate.day.ordinal()}"
        IntervalUnit.YEARS -> dueDate.shortDate(includeYear = true)
        }
    }
}

/** The full repeat headline, e.g. "Repeats weekly" (lowercased rule for mid-sentence). */
fun repeatsDescription(repeat: Repeat, dueDate: LocalDate? = null): String {
    val rule = repeatRuleInWords(repeat, dueDate)
    // Only the first character is lowered, e.g. "Weekly on Monday" becomes "Repeats weekly on
    // Monday".
    return "Repeats ${rule.replaceFirstChar { it.lowercase() }}"
}

/** A [WeekOfMonth] as its ordinal word, e.g. FIRST -> "1st", FOURTH -> "4th". */
fun WeekOfMonth.ordinalName(): String = when (this) {
    WeekOfMonth.FIRST -> "1st"
    WeekOfMonth.SECOND -> "2nd"
    WeekOfMonth.THIRD -> "3rd"
    WeekOfMonth.FOURTH -> "4th"
    WeekOfMonth.LAST -> "last"
}

/** A full weekday name, e.g. "Monday". */
fun DayOfWeek.fullName(): String =
    name.lowercase().replaceFirstChar { it.uppercase() }

/** e.g. "1st", "2nd", "3rd", "4th", "11th". */
fun Int.ordinal(): String {
    val suffix = when {
        // Checked before the last digit so 11–13, 111 and 212 take "th" rather than "st", "nd" or
        // "rd".
        this % HUNDRED in ELEVEN..THIRTEEN -> "th"
        this % TEN == ONE -> "st"
        this % TEN == TWO -> "nd"
        this % TEN == THREE -> "rd"
        else -> "th"
    }
    return "$this$suffix"
}

/**
 * This relies on each IntervalUnit name being its plural word.
 */
fun IntervalUnit.plural(): String = name.lowercase()

/**
 * Drops only a trailing "s", so "weeks" becomes "week".
 */
fun IntervalUnit.singular(): String = plural().removeSuffix("s")
