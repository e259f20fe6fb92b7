package com.cynoro.client.core.model

import kotlinx.serialization.Serializable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

/** How long before an item's due moment its reminder fires; [NONE] means no reminder. */
@Serializable
enum class ReminderOffset(val before: Duration?) {
    NONE(null),
    AT_DUE_TIME(Duration.ZERO),
    MINUTES_5(5.minutes),
    MINUTES_15(15.minutes),
    MINUTES_30(30.minutes),
    HOURS_1(1.hours),
    HOURS_2(2.hours),
    DAYS_1(1.days),
    DAYS_2(2.days),
    WEEKS_1(7.days),
}
