/*
 * Defines the local SQL schema and the database object that hands out one query class per table
 * group, all built on a single SqlDriver. Callers reach the schema through an extension on the
 * database interface's class and build the database with newInstance, which passes the driver and
 * per-table column adapters into the private implementation. The Schema object either creates the
 * whole version-25 layout in one pass or walks an older database forward step by step. Its migrate
 * method runs caller-supplied AfterVersion callbacks between those steps. A change to a table has
 * to go both into create and into a new migration step, so that fresh and upgraded databases end
 * up with the same layout.
 */
package com.cynoro.client.core.database.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.AttachmentEntity
import com.cynoro.client.core.database.AttachmentsQueries
import com.cynoro.client.core.database.AvatarsQueries
import com.cynoro.client.core.database.InvitationEntity
import com.cynoro.client.core.database.InvitationsQueries
import com.cynoro.client.core.database.ListEntity
import com.cynoro.client.core.database.ListItemsHashesQueries
import com.cynoro.client.core.database.ListsQueries
import com.cynoro.client.core.database.MembershipEntity
import com.cynoro.client.core.database.MembershipsQueries
import com.cynoro.client.core.database.NotificationsQueries
import com.cynoro.client.core.database.PendingChangeEntity
import com.cynoro.client.core.database.PendingChangesQueries
import com.cynoro.client.core.database.SeriesEntity
import com.cynoro.client.core.database.SeriesQueries
import com.cynoro.client.core.database.SettingsQueries
import com.cynoro.client.core.database.SubitemEntity
import com.cynoro.client.core.database.SubitemsQueries
import com.cynoro.client.core.database.TodoItemAssigneesQueries
import com.cynoro.client.core.database.TodoItemEntity
import com.cynoro.client.core.database.TodoItemsQueries
import kotlin.reflect.KClass

/**
 * Exposes the schema through CynoroDatabase::class, so callers can create or migrate tables without
 * naming CynoroDatabaseImpl.
 */
internal val KClass<CynoroDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = CynoroDatabaseImpl.Schema

/**
 * Builds the database from a driver plus one adapter for each table whose columns need mapping.
 * Because the implementing class is private to this file, this extension is the way the rest of
 * the module gets an instance. The arguments are forwarded in constructor order, so a new adapter
 * must be added in the same position in both lists.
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

/**
 * Implements the database interface by owning one query object per table group, each created once
 * at construction on the driver that TransacterImpl also uses. Statements issued through any of
 * them can therefore run inside transactions opened on this object. Only the tables that need
 * adapters receive one; the rest get the driver alone.
 */
private class CynoroDatabaseImpl(
  driver: SqlDriver,
  AttachmentEntityAdapter: AttachmentEntity.Adapter,
  InvitationEntityAdapter: InvitationEntity.Adapter,
  ListEntityAdapter: ListEntity.Adapter,
  MembershipEntityAdapter: MembershipEntity.Adapter,
  PendingChangeEntityAdapter: PendingChangeEntity.Adapter,
  SeriesEntityAdapter: SeriesEntity.Adapter,
  SubitemEntityAdapter: SubitemEntity.Adapter,
  TodoItemEntityAdapter: TodoItemEntity.Adapter,
) : TransacterImpl(driver), CynoroDatabase {
  // Gets the attachment adapter so SQLDelight can map the custom-typed columns of AttachmentEntity
  // rows when reading and writing them.
  public override val attachmentsQueries: AttachmentsQueries = AttachmentsQueries(driver,
      AttachmentEntityAdapter)

  // Takes the driver only, like the list-hash, notification, setting and assignee query classes,
  // since no adapter is passed for those tables.
  public override val avatarsQueries: AvatarsQueries = AvatarsQueries(driver)

  public override val invitationsQueries: InvitationsQueries = InvitationsQueries(driver,
      InvitationEntityAdapter)

  public override val listItemsHashesQueries: ListItemsHashesQueries =
      ListItemsHashesQueries(driver)

  // Uses the list adapter for ListEntity, whose layout was rebuilt in the version-22 step and
  // widened in the version-24 step.
  public override val listsQueries: ListsQueries = ListsQueries(driver, ListEntityAdapter)

  public override val membershipsQueries: MembershipsQueries = MembershipsQueries(driver,
      MembershipEntityAdapter)

  public override val notificationsQueries: NotificationsQueries = NotificationsQueries(driver)

  // Shares the driver with the item queries, so pending changes and the items they refer to can be
  // written in one transaction.
  public override val pendingChangesQueries: PendingChangesQueries =
      PendingChangesQueries(driver, PendingChangeEntityAdapter)

  public override val seriesQueries: SeriesQueries = SeriesQueries(driver, SeriesEntityAdapter)

  public override val settingsQueries: SettingsQueries = SettingsQueries(driver)

  public override val subitemsQueries: SubitemsQueries = SubitemsQueries(driver,
      SubitemEntityAdapter)

  public override val todoItemAssigneesQueries: TodoItemAssigneesQueries =
      TodoItemAssigneesQueries(driver)

  public override val todoItemsQueries: TodoItemsQueries = TodoItemsQueries(driver,
      TodoItemEntityAdapter)

  // Holds the schema contract SQLDelight drives: a version number, a full create, and a stepwise
  // migrate for databases stored at an older version.
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Current schema version. The last migration step is guarded by 24, so upgrading any older
    // database to 25 runs every step from its stored version through 24.
    public override val version: Long
      get() = 25

    // Creates the version-25 layout directly, with no migration steps, for a database that has no
    // tables yet. Every table is created before any index, because each index names a table that
    // must already exist.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Each statement passes a null identifier, so the driver does not cache it, and 0 bound
      // parameters. trimMargin strips the indentation up to each '|' so that only the SQL text
      // reaches the driver.
      driver.execute(null, """
          |CREATE TABLE AttachmentEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    todoItemId TEXT NOT NULL,
          |    fileName TEXT NOT NULL,
          |    contentType TEXT NOT NULL,
          |    sizeBytes INTEGER NOT NULL,
          |    createdAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE AvatarEntity (
          |    userId TEXT NOT NULL PRIMARY KEY,
          |    version INTEGER NOT NULL,
          |    image BLOB NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE InvitationEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    listId TEXT NOT NULL,
          |    listName TEXT NOT NULL,
          |    listEmojiIcon TEXT NOT NULL,
          |    email TEXT NOT NULL,
          |    role TEXT NOT NULL,
          |    inviterName TEXT,
          |    expiresAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE ListItemsHashEntity (
          |    listId TEXT NOT NULL PRIMARY KEY,
          |    hash TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Carries no showOnHome column: that flag lives per member on MembershipEntity, which is
      // where the version-22 step moves it for upgraded databases.
      driver.execute(null, """
          |CREATE TABLE ListEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    emojiIcon TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL,
          |    colour TEXT NOT NULL DEFAULT 'indigo',
          |    -- The caller included; null until the server has said (see 15.sqm).
          |    memberCount INTEGER,
          |    -- CONTEXT.md#Frozen List, as the server last said, and the Owner whose Premium thaws it.
          |    frozen INTEGER NOT NULL DEFAULT 0,
          |    ownerName TEXT,
          |    -- Shown instead of emojiIcon, which is then its fallback.
          |    pictogram TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE MembershipEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    userId TEXT NOT NULL,
          |    listId TEXT NOT NULL,
          |    role TEXT NOT NULL,
          |    orderingKey TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL,
          |    -- False when this User made it an Off-Home List; each Member's own (CONTEXT.md#Off-Home List).
          |    showOnHome INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      // A one-column table keyed on its text. Each key can be stored at most once, so inserting a
      // key that is already there breaks the primary-key rule.
      driver.execute(null, """
          |CREATE TABLE NotifiedEventEntity (
          |    key TEXT NOT NULL PRIMARY KEY
          |)
          """.trimMargin(), 0)
      // AUTOINCREMENT makes seq strictly increasing and never reuses a value, even after rows are
      // deleted. Ordering by seq therefore returns changes in the order they were inserted.
      driver.execute(null, """
          |CREATE TABLE PendingChangeEntity (
          |    seq INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    todoItemId TEXT NOT NULL,
          |    subitemId TEXT,
          |    kind TEXT NOT NULL,
          |    fieldKey TEXT,
          |    payload TEXT NOT NULL,
          |    changedAt TEXT NOT NULL,
          |    notBefore TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SeriesEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    listId TEXT NOT NULL,
          |    intervalCount INTEGER NOT NULL,
          |    intervalUnit TEXT NOT NULL,
          |    schedule TEXT NOT NULL,
          |    revealLeadDays INTEGER NOT NULL,
          |    -- Every N weeks on these weekdays, as `MONDAY,THURSDAY`; null for a plain interval.
          |    weekdays TEXT,
          |    -- Every N months on, e.g., the SECOND TUESDAY; both null for a plain interval.
          |    weekOfMonth TEXT,
          |    monthWeekday TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SettingEntity (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    settingValue TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SubitemEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    todoItemId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    done INTEGER NOT NULL,
          |    orderingKey TEXT NOT NULL,
          |    createdAt TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The composite key allows many users per item but only one row for each user on a given
      // item. The version-18 step relies on this when it converts single assignees into rows here.
      driver.execute(null, """
          |CREATE TABLE TodoItemAssigneeEntity (
          |    todoItemId TEXT NOT NULL,
          |    userId TEXT NOT NULL,
          |    displayName TEXT,
          |    avatarVersion INTEGER,
          |    PRIMARY KEY (todoItemId, userId)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE TodoItemEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    listId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    description TEXT,
          |    dueDate TEXT,
          |    dueTime TEXT,
          |    priority TEXT,
          |    orderingKey TEXT NOT NULL,
          |    -- CONTEXT.md#Series: the Series this is an instance of (see Series.sq), and its Reveal Date —
          |    -- a local date, never an instant.
          |    seriesId TEXT,
          |    revealDate TEXT,
          |    createdAt TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL,
          |    -- CONTEXT.md#Reminder offset.
          |    reminderOffset TEXT NOT NULL DEFAULT 'AT_DUE_TIME',
          |    -- CONTEXT.md#Public link: the token in its URL, or NULL without one.
          |    publicLinkToken TEXT
          |)
          """.trimMargin(), 0)
      // Covers the column that points each attachment at its item. The other four indexes do the
      // same for memberships by user, pending changes by item, subitems by item and items by list.
      driver.execute(null, """
          |CREATE INDEX attachment_todo_item_id_idx ON AttachmentEntity (todoItemId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX membership_user_id_idx ON MembershipEntity (userId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX pending_change_todo_item_idx ON PendingChangeEntity (todoItemId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX subitem_todo_item_id_idx ON SubitemEntity (todoItemId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX todo_item_list_id_idx ON TodoItemEntity (listId)
          """.trimMargin(), 0)
      // Returns the Unit result, as SqlSchema requires; every statement above runs through the
      // driver before this point.
      return QueryResult.Unit
    }

    // Applies every step whose number N satisfies oldVersion <= N < newVersion, in ascending
    // order. For example, old 20 and new 25 runs steps 20 through 24, while old 25 and new 25 runs
    // none. No step creates ListEntity or MembershipEntity, yet later steps alter both, so those
    // tables must already exist in any database being upgraded.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Creates the item table without orderingKey, series or reminder columns. Those come from
      // later steps that build on the table created here.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """
            |CREATE TABLE TodoItemEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    listId TEXT NOT NULL,
            |    title TEXT NOT NULL,
            |    description TEXT,
            |    dueDate TEXT,
            |    dueTime TEXT,
            |    priority TEXT,
            |    createdAt TEXT NOT NULL,
            |    updatedAt TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX todo_item_list_id_idx ON TodoItemEntity (listId)
            """.trimMargin(), 0)
      }
      // Adds subitems together with their item index. Their orderingKey column arrives in the next
      // step.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, """
            |CREATE TABLE SubitemEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    todoItemId TEXT NOT NULL,
            |    title TEXT NOT NULL,
            |    done INTEGER NOT NULL,
            |    createdAt TEXT NOT NULL,
            |    updatedAt TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX subitem_todo_item_id_idx ON SubitemEntity (todoItemId)
            """.trimMargin(), 0)
      }
      // An added NOT NULL column needs a default so that rows already in the table have a value.
      // Existing items and subitems therefore receive the default ordering key.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, "ALTER TABLE TodoItemEntity ADD COLUMN orderingKey TEXT NOT NULL DEFAULT ''",
            0)
        driver.execute(null, "ALTER TABLE SubitemEntity ADD COLUMN orderingKey TEXT NOT NULL DEFAULT ''",
            0)
      }
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, "ALTER TABLE TodoItemEntity ADD COLUMN assigneeId TEXT", 0)
        driver.execute(null, "ALTER TABLE TodoItemEntity ADD COLUMN assigneeName TEXT", 0)
      }
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null, """
            |CREATE TABLE NotifiedEventEntity (
            |    key TEXT NOT NULL PRIMARY KEY
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE SettingEntity (
            |    key TEXT NOT NULL PRIMARY KEY,
            |    settingValue TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // Both added columns are nullable, so existing items become non-series items. The
      // notifyOnReveal column created here is removed again in the version-11 step.
      if (oldVersion <= 7 && newVersion > 7) {
        driver.execute(null, "ALTER TABLE TodoItemEntity ADD COLUMN seriesId TEXT", 0)
        driver.execute(null, "ALTER TABLE TodoItemEntity ADD COLUMN revealDate TEXT", 0)
        driver.execute(null, """
            |CREATE TABLE SeriesEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    listId TEXT NOT NULL,
            |    intervalCount INTEGER NOT NULL,
            |    intervalUnit TEXT NOT NULL,
            |    schedule TEXT NOT NULL,
            |    revealLeadDays INTEGER NOT NULL,
            |    notifyOnReveal INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(null, """
            |CREATE TABLE AttachmentEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    todoItemId TEXT NOT NULL,
            |    fileName TEXT NOT NULL,
            |    contentType TEXT NOT NULL,
            |    sizeBytes INTEGER NOT NULL,
            |    createdAt TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX attachment_todo_item_id_idx ON AttachmentEntity (todoItemId)
            """.trimMargin(), 0)
      }
      // This table exists only between the version-9 and version-10 steps. It is dropped in the
      // next block.
      if (oldVersion <= 9 && newVersion > 9) {
        driver.execute(null, """
            |CREATE TABLE WidgetCompletionEntity (
            |    todoItemId TEXT NOT NULL PRIMARY KEY,
            |    listId TEXT NOT NULL,
            |    completedOn TEXT NOT NULL,
            |    committed INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // IF EXISTS keeps the drop from failing if the widget table is absent. PendingChangeEntity
      // and its index are then created in the same layout that create uses.
      if (oldVersion <= 10 && newVersion > 10) {
        driver.execute(null, "DROP TABLE IF EXISTS WidgetCompletionEntity", 0)
        driver.execute(null, """
            |CREATE TABLE PendingChangeEntity (
            |    seq INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    todoItemId TEXT NOT NULL,
            |    subitemId TEXT,
            |    kind TEXT NOT NULL,
            |    fieldKey TEXT,
            |    payload TEXT NOT NULL,
            |    changedAt TEXT NOT NULL,
            |    notBefore TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX pending_change_todo_item_idx ON PendingChangeEntity (todoItemId)
            """.trimMargin(), 0)
      }
      // Removes notifyOnReveal by rebuilding the table. It creates a copy without the column,
      // copies the six kept columns, drops the original and renames the copy, strictly in that
      // order. If the drop came before the copy, the series rows would be lost. The matching
      // setting row is deleted in the same step.
      if (oldVersion <= 11 && newVersion > 11) {
        driver.execute(null, """
            |CREATE TABLE SeriesEntity_new (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    listId TEXT NOT NULL,
            |    intervalCount INTEGER NOT NULL,
            |    intervalUnit TEXT NOT NULL,
            |    schedule TEXT NOT NULL,
            |    revealLeadDays INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO SeriesEntity_new (id, listId, intervalCount, intervalUnit, schedule, revealLeadDays)
            |SELECT id, listId, intervalCount, intervalUnit, schedule, revealLeadDays FROM SeriesEntity
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE SeriesEntity", 0)
        driver.execute(null, "ALTER TABLE SeriesEntity_new RENAME TO SeriesEntity", 0)
        driver.execute(null, "DELETE FROM SettingEntity WHERE key = 'notifications.enabled.RECURRING_REVEAL'",
            0)
      }
      // Completes the trio of single-assignee columns and adds avatar storage keyed by user, with
      // one image and version per user.
      if (oldVersion <= 12 && newVersion > 12) {
        driver.execute(null, "ALTER TABLE TodoItemEntity ADD COLUMN assigneeAvatarVersion INTEGER", 0)
        driver.execute(null, """
            |CREATE TABLE AvatarEntity (
            |    userId TEXT NOT NULL PRIMARY KEY,
            |    version INTEGER NOT NULL,
            |    image BLOB NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // Creates the invitation cache and moves an existing notification setting to its new key, so
      // the user's earlier choice carries over.
      if (oldVersion <= 13 && newVersion > 13) {
        driver.execute(null, """
            |CREATE TABLE InvitationEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    listId TEXT NOT NULL,
            |    listName TEXT NOT NULL,
            |    listEmojiIcon TEXT NOT NULL,
            |    email TEXT NOT NULL,
            |    role TEXT NOT NULL,
            |    inviterName TEXT,
            |    expiresAt TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |UPDATE SettingEntity SET key = 'notifications.enabled.INVITATIONS' WHERE key = 'notifications.enabled.ADDED_TO_LIST'
            """.trimMargin(), 0)
      }
      if (oldVersion <= 14 && newVersion > 14) {
        driver.execute(null, "ALTER TABLE ListEntity ADD COLUMN colour TEXT NOT NULL DEFAULT 'indigo'", 0)
      }
      if (oldVersion <= 15 && newVersion > 15) {
        driver.execute(null, "ALTER TABLE ListEntity ADD COLUMN memberCount INTEGER", 0)
      }
      // This column on ListEntity is temporary: the version-22 step copies its values into
      // memberships and rebuilds ListEntity without it.
      if (oldVersion <= 16 && newVersion > 16) {
        driver.execute(null, "ALTER TABLE ListEntity ADD COLUMN showOnHome INTEGER NOT NULL DEFAULT 1", 0)
      }
      if (oldVersion <= 17 && newVersion > 17) {
        driver.execute(null, "ALTER TABLE TodoItemEntity ADD COLUMN reminderOffset TEXT NOT NULL DEFAULT 'AT_DUE_TIME'",
            0)
      }
      if (oldVersion <= 18 && newVersion > 18) {
        driver.execute(null, """
            |CREATE TABLE TodoItemAssigneeEntity (
            |    todoItemId TEXT NOT NULL,
            |    userId TEXT NOT NULL,
            |    displayName TEXT,
            |    avatarVersion INTEGER,
            |    PRIMARY KEY (todoItemId, userId)
            |)
            """.trimMargin(), 0)
        // This copy must run before the item table is dropped, because it is the only read of the
        // assignee columns.
        driver.execute(null, """
            |INSERT INTO TodoItemAssigneeEntity (todoItemId, userId, displayName, avatarVersion)
            |SELECT id, assigneeId, assigneeName, assigneeAvatarVersion FROM TodoItemEntity WHERE assigneeId IS NOT NULL
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE TodoItemEntity_new (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    listId TEXT NOT NULL,
            |    title TEXT NOT NULL,
            |    description TEXT,
            |    dueDate TEXT,
            |    dueTime TEXT,
            |    priority TEXT,
            |    orderingKey TEXT NOT NULL,
            |    seriesId TEXT,
            |    revealDate TEXT,
            |    createdAt TEXT NOT NULL,
            |    updatedAt TEXT NOT NULL,
            |    reminderOffset TEXT NOT NULL DEFAULT 'AT_DUE_TIME'
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO TodoItemEntity_new (
            |    id, listId, title, description, dueDate, dueTime, priority, orderingKey, seriesId, revealDate, createdAt,
            |    updatedAt, reminderOffset
            |)
            |SELECT
            |    id, listId, title, description, dueDate, dueTime, priority, orderingKey, seriesId, revealDate, createdAt,
            |    updatedAt, reminderOffset
            |FROM TodoItemEntity
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE TodoItemEntity", 0)
        driver.execute(null, "ALTER TABLE TodoItemEntity_new RENAME TO TodoItemEntity", 0)
        driver.execute(null, """
            |CREATE INDEX todo_item_list_id_idx ON TodoItemEntity (listId)
            """.trimMargin(), 0)
      }
      // frozen defaults to 0 and ownerName to null for lists already stored.
      if (oldVersion <= 19 && newVersion > 19) {
        driver.execute(null, "ALTER TABLE ListEntity ADD COLUMN frozen INTEGER NOT NULL DEFAULT 0",
            0)
        driver.execute(null, "ALTER TABLE ListEntity ADD COLUMN ownerName TEXT", 0)
      }
      // One stored hash per list, replaced rather than accumulated, since listId is the primary
      // key.
      if (oldVersion <= 20 && newVersion > 20) {
        driver.execute(null, """
            |CREATE TABLE ListItemsHashEntity (
            |    listId TEXT NOT NULL PRIMARY KEY,
            |    hash TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // Existing items get a null token.
      if (oldVersion <= 21 && newVersion > 21) {
        driver.execute(null, "ALTER TABLE TodoItemEntity ADD COLUMN publicLinkToken TEXT", 0)
      }
      // Moves showOnHome from lists to memberships. First every membership gets the column with
      // default 1. Then each membership whose list row exists takes that list's stored value; a
      // membership whose list is missing keeps 1. Only after that is ListEntity rebuilt without
      // the column, because the update reads ListEntity.showOnHome and would fail once it is gone.
      if (oldVersion <= 22 && newVersion > 22) {
        driver.execute(null, "ALTER TABLE MembershipEntity ADD COLUMN showOnHome INTEGER NOT NULL DEFAULT 1",
            0)
        driver.execute(null, """
            |UPDATE MembershipEntity SET showOnHome = (SELECT showOnHome FROM ListEntity WHERE ListEntity.id = MembershipEntity.listId)
            |WHERE listId IN (SELECT id FROM ListEntity)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE ListEntity_new (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    name TEXT NOT NULL,
            |    emojiIcon TEXT NOT NULL,
            |    updatedAt TEXT NOT NULL,
            |    colour TEXT NOT NULL DEFAULT 'indigo',
            |    memberCount INTEGER,
            |    frozen INTEGER NOT NULL DEFAULT 0,
            |    ownerName TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO ListEntity_new (id, name, emojiIcon, updatedAt, colour, memberCount, frozen, ownerName)
            |SELECT id, name, emojiIcon, updatedAt, colour, memberCount, frozen, ownerName FROM ListEntity
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE ListEntity", 0)
        driver.execute(null, "ALTER TABLE ListEntity_new RENAME TO ListEntity", 0)
      }
      // Existing series get null in all three columns, which the table's own notes define as a
      // plain interval. Their schedule is therefore unchanged.
      if (oldVersion <= 23 && newVersion > 23) {
        driver.execute(null, "ALTER TABLE SeriesEntity ADD COLUMN weekdays TEXT", 0)
        driver.execute(null, "ALTER TABLE SeriesEntity ADD COLUMN weekOfMonth TEXT", 0)
        driver.execute(null, "ALTER TABLE SeriesEntity ADD COLUMN monthWeekday TEXT", 0)
      }
      // Existing lists get a null pictogram and keep showing their emoji icon.
      if (oldVersion <= 24 && newVersion > 24) {
        driver.execute(null, "ALTER TABLE ListEntity ADD COLUMN pictogram TEXT", 0)
      }
      // Returns only after every selected step has run through the driver.
      return QueryResult.Unit
    }

    // Splits the upgrade at each callback so that the callback sees the schema exactly as it stood
    // after its version. For example, with old 5, new 25 and one callback at 10, it migrates 5 to
    // 11 (steps 5 through 10), runs the callback, and then migrates 11 to 25. Callbacks whose
    // afterVersion lies outside oldVersion until newVersion are dropped without running.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Tracks the version already reached, so that each segment starts where the previous one
      // ended and no step runs twice.
      var lastVersion = oldVersion

      // Migrate up to each callback's version in order, running the callback right after it.
      callbacks.filter { it.afterVersion in oldVersion until newVersion }
      .sortedBy { it.afterVersion }
      .forEach { callback ->
        migrateInternal(driver, oldVersion = lastVersion, newVersion = callback.afterVersion + 1)
        // The callback runs after the step numbered afterVersion and before any later step. Two
        // callbacks with the same afterVersion both run: the second segment goes from v+1 to v+1
        // and executes no steps.
        callback.block(driver)
        // Advances past the step just applied, so the next segment or the final run starts after
        // it.
        lastVersion = callback.afterVersion + 1
      }

      // Skipped when the last callback's afterVersion was newVersion minus 1, because all steps
      // have already run. Otherwise this applies the remaining steps up to newVersion.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
