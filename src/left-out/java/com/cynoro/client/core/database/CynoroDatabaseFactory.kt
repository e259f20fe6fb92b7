/*
 * Wires column adapters into the database and offers a way to wipe all of its rows.
 * createCynoroDatabase builds an Adapter for each entity that has typed columns, using
 * InstantAdapter, LocalDateAdapter, LocalTimeAdapter and EnumColumnAdapter, then passes them
 * positionally to CynoroDatabase.invoke. clearAllTables acts on an existing database handle.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.EnumColumnAdapter
import app.cash.sqldelight.db.SqlDriver
import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.Schedule

/**
 * Creates an [CynoroDatabase] backed by the given [driver]. Column adapters are wired here, in one place.
 */
fun createCynoroDatabase(driver: SqlDriver): CynoroDatabase {
    val listEntityAdapter = ListEntity.Adapter(InstantAdapter)
    // EnumColumnAdapter stores the constant's name, so renaming a Role constant leaves older rows
    // unreadable.
    val membershipEntityAdapter = MembershipEntity.Adapter(EnumColumnAdapter<Role>(), InstantAdapter)
    val todoItemEntityAdapter = TodoItemEntity.Adapter(
        LocalDateAdapter,
        LocalTimeAdapter,
        EnumColumnAdapter<Priority>(),
        LocalDateAdapter,
        InstantAdapter,
        InstantAdapter,
    )
    val subitemEntityAdapter = SubitemEntity.Adapter(InstantAdapter, InstantAdapter)
    val attachmentEntityAdapter = AttachmentEntity.Adapter(createdAtAdapter = InstantAdapter)
    val pendingChangeEntityAdapter = PendingChangeEntity.Adapter(InstantAdapter, InstantAdapter)
    val invitationEntityAdapter = InvitationEntity.Adapter(EnumColumnAdapter<Role>(), InstantAdapter)
    // Both series columns are enums, so the table holds IntervalUnit and Schedule constant names.
    val seriesEntityAdapter = SeriesEntity.Adapter(EnumColumnAdapter<IntervalUnit>(), EnumColumnAdapter<Schedule>())
    return CynoroDatabase(
        driver,
        attachmentEntityAdapter,
        invitationEntityAdapter,
        listEntityAdapter,
        membershipEntityAdapter,
        pendingChangeEntityAdapter,
        seriesEntityAdapter,
        subitemEntityAdapter,
        todoItemEntityAdapter,
    )
}

/**
 * Deletes the contents of every table in a single transaction, children before their parents.
 */
fun CynoroDatabase.clearAllTables() {
    // Inside transaction, a delete that throws rolls back the ones before it, so the database is
    // never left half cleared.
    transaction {
        notificationsQueries.deleteAllNotified()
        settingsQueries.deleteAll()
        subitemsQueries.deleteAll()
        todoItemsQueries.deleteAll()
        seriesQueries.deleteAll()
        attachmentsQueries.deleteAll()
        avatarsQueries.deleteAll()
        invitationsQueries.deleteAll()
        pendingChangesQueries.deleteAll()
        membershipsQueries.deleteAll()
        listsQueries.deleteAll()
    }
}
