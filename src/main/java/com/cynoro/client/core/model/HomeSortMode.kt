package com.cynoro.client.core.model

/**
 * The ordering modes of the Home task list. The choice only changes how the same to-dos are listed.
 */
enum class HomeSortMode {
    /** By due date, earliest first; within a day by time, then by title. */
    DUE_DATE,

    /** By priority (HIGH first), items without priority last; within a priority level by due date. */
    PRIORITY,

    /** By estimated urgency - a blend of [PRIORITY] and [DUE_DATE], weightable through [UrgencyWeights]. */
    URGENCY,
}
