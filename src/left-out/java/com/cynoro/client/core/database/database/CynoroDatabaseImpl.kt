/*
 * Gives CynoroDatabase::class two extension members, so code that names only the interface can
 * reach the generated implementation. The schema getter hands back CynoroDatabaseImpl.Schema, and
 * newInstance builds a CynoroDatabaseImpl from a driver plus one column adapter for each of the
 * eight entity tables.
 */
package com.cynoro.client.core.database.database

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.AttachmentEntity
import com.cynoro.client.core.database.InvitationEntity
import com.cynoro.client.core.database.ListEntity
import com.cynoro.client.core.database.MembershipEntity
import com.cynoro.client.core.database.PendingChangeEntity
import com.cynoro.client.core.database.SeriesEntity
import com.cynoro.client.core.database.SubitemEntity
import com.cynoro.client.core.database.TodoItemEntity
import kotlin.reflect.KClass

/**
 * Exposes the schema through CynoroDatabase::class, so callers can create or migrate tables without
 * naming CynoroDatabaseImpl.
 */
internal val KClass<CynoroDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = CynoroDatabaseImpl.Schema

/**
 * Forwards the driver and the eight adapters by position in the order they are declared. Each
 * adapter has its own type, so swapping two of them fails to compile instead of pairing the wrong
 * adapter with a table.
 */
internal fun KClass<CynoroDatabase>.newInstance(driver: SqlDriver,
    AttachmentEntityAdapter: AttachmentEntity.Adapter,
    InvitationEntityAdapter: InvitationEntity.Adapter,
    ListEntityAdapter: ListEntity.Adapter,
    MembershipEntityAdapter: MembershipEntity.Adapter,
    PendingChangeEntityAdapter: PendingChangeEntity.Adapter,
    SeriesEntityAdapter: SeriesEntity.Adapter,
    SubitemEntityAdapter: SubitemEntity.Adapter,
    TodoItemEntityAdapter: TodoItemEntity.Adapter): CynoroDatabase =
    CynoroDatabaseImpl(driver, AttachmentEntityAdapter, InvitationEntityAdapter, ListEntityAdapter,
    MembershipEntityAdapter, PendingChangeEntityAdapter, SeriesEntityAdapter,
    SubitemEntityAdapter, TodoItemEntityAdapter)
