/*
 * Defines the database handle as a Transacter with one query object per table group, so callers
 * can run any of them inside transaction blocks. The companion's Schema getter and invoke both
 * delegate to the schema and newInstance extensions on the class reference. invoke needs a column
 * adapter for eight entity types, while allTableNames returns eleven table names as fixed strings.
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

  public val listsQueries: ListsQueries

  public val membershipsQueries: MembershipsQueries

  public val notificationsQueries: NotificationsQueries

  public val pendingChangesQueries: PendingChangesQueries

  public val seriesQueries: SeriesQueries

  public val settingsQueries: SettingsQueries

  public val subitemsQueries: SubitemsQueries

  public val todoItemsQueries: TodoItemsQueries

  public companion object {
    /**
     * A getter, so it is re-read on each access; QueryResult.Value means create and migrate run
     * synchronously.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = CynoroDatabase::class.schema

    /**
     * AvatarEntity declares no Adapter, so it is one of the listed tables that gets none here.
     */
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
      TodoItemEntityAdapter,
    )

    /**
     * These are fixed strings, so a table rename in the schema must be copied here by hand.
     */
    public fun allTableNames(): List<String> = listOf(
      "AttachmentEntity",
      "AvatarEntity",
      "InvitationEntity",
      "ListEntity",
      "MembershipEntity",
      "NotifiedEventEntity",
      "PendingChangeEntity",
      "SeriesEntity",
      "SettingEntity",
      "SubitemEntity",
      "TodoItemEntity",
    )
  }
}
