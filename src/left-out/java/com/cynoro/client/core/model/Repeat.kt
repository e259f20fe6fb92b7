/*
 * Holds repetition settings; a bare Repeat() gives count 1, WEEKS, FIXED, zero revealLeadDays.
 */
package com.cynoro.client.core.model

data class Repeat(
    val intervalCount: Int = 1,
    val intervalUnit: IntervalUnit = IntervalUnit.WEEKS,
    val schedule: Schedule = Schedule.FIXED,
    val revealLeadDays: Int = 0,
)
