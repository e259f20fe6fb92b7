/*
 * Builds the database from a driver by supplying each entity's column adapters, and empties it
 * again through clearAllTables. Timestamp columns go through InstantAdapter, and date and time
 * columns go through LocalDateAdapter and LocalTimeAdapter. Every enum column uses
 * EnumColumnAdapter, whose enum type Kotlin infers from the adapter parameter it is assigned to. A
 * new adapted column therefore needs its adapter passed here as well as declared on its entity's
 * Adapter.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.EnumColumnAdapter
import app.cash.sqldelight.db.SqlDriver
import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.Schedule
import com.cynoro.client.core.model.WeekOfMonth
import kotlinx.datetime.DayOfWeek

fun createCynoroDatabase(driver: SqlDriver): CynoroDatabase {
    val listEntityAdapter = ListEntity.Adapter(
        updatedAtAdapter = InstantAdapter,
    )
    // EnumColumnAdapter stores an enum by its constant name and reads it back by name. Renaming a
    // Role, Priority, ReminderOffset, IntervalUnit, Schedule or WeekOfMonth constant would leave
    // existing rows unreadable.
    val membershipEntityAdapter = MembershipEntity.Adapter(
        roleAdapter = EnumColumnAdapter(),
        updatedAtAdapter = InstantAdapter,
    )
    val todoItemEntityAdapter = TodoItemEntity.Adapter(
        dueDateAdapter = LocalDateAdapter,
        dueTimeAdapter = LocalTimeAdapter,
        priorityAdapter = EnumColumnAdapter(),
        revealDateAdapter = LocalDateAdapter,
        createdAtAdapter = InstantAdapter,
        updatedAtAdapter = InstantAdapter,
        reminderOffsetAdapter = EnumColumnAdapter(),
    )
    val subitemEntityAdapter = SubitemEntity.Adapter(
        createdAtAdapter = InstantAdapter,
        updatedAtAdapter = InstantAdapter,
    )
    val attachmentEntityAdapter = AttachmentEntity.Adapter(
        createdAtAdapter = InstantAdapter,
    )
    val invitationEntityAdapter = InvitationEntity.Adapter(
        roleAdapter = EnumColumnAdapter(),
        expiresAtAdapter = InstantAdapter,
    )
    val pendingChangeEntityAdapter = PendingChangeEntity.Adapter(
        changedAtAdapter = InstantAdapter,
        notBeforeAdapter = InstantAdapter,
    )

    val seriesEntityAdapter = SeriesEntity.Adapter(
        intervalUnitAdapter = EnumColumnAdapter(),
        scheduleAdapter = EnumColumnAdapter(),
        weekOfMonthAdapter = EnumColumnAdapter(),
        monthWeekdayAdapter = EnumColumnAdapter(),
    )

    return CynoroDatabase(
        driver = driver,
        AttachmentEntityAdapter = attachmentEntityAdapter,
        InvitationEntityAdapter = invitationEntityAdapter,
        ListEntityAdapter = listEntityAdapter,
        MembershipEntityAdapter = membershipEntityAdapter,
        PendingChangeEntityAdapter = pendingChangeEntityAdapter,
        SeriesEntityAdapter = seriesEntityAdapter,
        SubitemEntityAdapter = subitemEntityAdapter,
        TodoItemEntityAdapter = todoItemEntityAdapter,
    )
}

fun CynoroDatabase.clearAllTables() {
    transaction {
        notificationsQueries.deleteAllNotified()
        settingsQueries.deleteAll()
        subitemsQueries.deleteAll()
        todoItemAssigneesQueries.deleteAll()
        todoItemsQueries.deleteAll()
        seriesQueries.deleteAll()
        attachmentsQueries.deleteAll()
        avatarsQueries.deleteAll()
        invitationsQueries.deleteAll()
        pendingChangesQueries.deleteAll()
        membershipsQueries.deleteAll()
        listsQueries.deleteAll()
        listItemsHashesQueries.deleteAll()
    }
}
