/*
 * Declares the database's entry point, which hands out one query object per table and, through
 * Transacter, lets callers run several of those queries in one transaction. The companion builds
 * an instance by passing a driver and eight entity adapters to the newInstance extension, reads
 * the schema through the schema extension, and lists the table names. The thirteen query
 * properties line up with the thirteen names in allTableNames, though notificationsQueries pairs
 * with NotifiedEventEntity.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.cynoro.client.core.database.database.newInstance
import com.cynoro.client.core.database.database.schema

public interface CynoroDatabase : Transacter {
  public val attachmentsQueries: AttachmentsQueries

  public val avatarsQueries: AvatarsQueries

  public val invitationsQueries: InvitationsQueries

  public val listItemsHashesQueries: ListItemsHashesQueries

  public val listsQueries: ListsQueries

  public val membershipsQueries: MembershipsQueries

  public val notificationsQueries: NotificationsQueries

  public val pendingChangesQueries: PendingChangesQueries

  public val seriesQueries: SeriesQueries

  public val settingsQueries: SettingsQueries

  public val subitemsQueries: SubitemsQueries

  public val todoItemAssigneesQueries: TodoItemAssigneesQueries

  public val todoItemsQueries: TodoItemsQueries

  public companion object {
    /**
     * A getter, so each read goes through the schema extension again rather than caching a schema
     * object.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = CynoroDatabase::class.schema

    public operator fun invoke(
      driver: SqlDriver,
      AttachmentEntityAdapter: AttachmentEntity.Adapter,
      InvitationEntityAdapter: InvitationEntity.Adapter,
      ListEntityAdapter: ListEntity.Adapter,
      MembershipEntityAdapter: MembershipEntity.Adapter,
      PendingChangeEntityAdapter: PendingChangeEntity.Adapter,
      SeriesEntityAdapter: SeriesEntity.Adapter,
      SubitemEntityAdapter: SubitemEntity.Adapter,
      TodoItemEntityAdapter: TodoItemEntity.Adapter,
    ): CynoroDatabase = CynoroDatabase::class.newInstance(
      driver,
      AttachmentEntityAdapter,
      InvitationEntityAdapter,
      ListEntityAdapter,
      MembershipEntityAdapter,
      PendingChangeEntityAdapter,
      SeriesEntityAdapter,
      SubitemEntityAdapter,
      TodoItemEntityAdapter
    )

    /**
     * A hand-kept literal list in alphabetical order, not one read from the schema, so a new table
     * has to be added here by hand.
     */
    public fun allTableNames(): List<String> = listOf(
      "AttachmentEntity",
      "AvatarEntity",
      "InvitationEntity",
      "ListEntity",
      "ListItemsHashEntity",
      "MembershipEntity",
      "NotifiedEventEntity",
      "PendingChangeEntity",
      "SeriesEntity",
      "SettingEntity",
      "SubitemEntity",
      "TodoItemAssigneeEntity",
      "TodoItemEntity"
    )
  }
}
