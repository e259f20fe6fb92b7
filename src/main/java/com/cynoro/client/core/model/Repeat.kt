package com.cynoro.client.core.model

import kotlinx.datetime.DayOfWeek

/**
 * A recurrence rule for an item.
 */
data class Repeat(
    val intervalCount: Int = 1,
    val intervalUnit: IntervalUnit = IntervalUnit.WEEKS,
    val schedule: Schedule = Schedule.FIXED,
    val revealLeadDays: Int = 0,
    /** Days of the week a week rule recurs on. */
    val weekdays: Set<DayOfWeek> = emptySet(),
    /** "Every 2nd Friday of every month", and the like. */
    val nthWeekday: NthWeekday? = null,
) {
    /** A weekday/nth-weekday rule; such a rule is always scheduled [Schedule.FIXED]. */
    val isWeekdayRule get() = weekdays.isNotEmpty() || nthWeekday != null

    /** Weekdays only apply to week rules and the nth weekday only to month rules. */
    fun normalized(): Repeat {
        // Clears fields the unit can't use: switching a week rule to months drops its weekdays,
        // and switching a month rule to weeks drops its nthWeekday.
        val shaped =
            copy(
                weekdays = if (intervalUnit == IntervalUnit.WEEKS) weekdays else emptySet(),
                nthWeekday = if (intervalUnit == IntervalUnit.MONTHS) nthWeekday else null,
            )
        // Checked on the shaped copy, so a dropped field no longer forces FIXED, while any
        // remaining weekday rule overrides the caller's schedule.
        return if (shaped.isWeekdayRule) shaped.copy(schedule = Schedule.FIXED) else shaped
    }

    /** True when two rules describe the same recurrence, ignoring [schedule]
     *  and [revealLeadDays]. */
    fun hasRuleOf(other: Repeat) =
        intervalCount == other.intervalCount &&
            intervalUnit == other.intervalUnit &&
            weekdays == other.weekdays &&
            nthWeekday == other.nthWeekday

    /** The recurrence of [rule] with this rule's own [schedule] and
     *  [revealLeadDays], normalized. */
    fun withRuleOf(rule: Repeat) =
        copy(
            intervalCount = rule.intervalCount,
            intervalUnit = rule.intervalUnit,
            weekdays = rule.weekdays,
            nthWeekday = rule.nthWeekday,
        ).normalized()
}
