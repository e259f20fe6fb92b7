package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

public class TodoItemsQueries(
  driver: SqlDriver,
  private val TodoItemEntityAdapter: TodoItemEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Reads the columns by position 0 to 13, so the order must match the SELECT list in
   * SelectForListQuery. Columns read with !! throw a NullPointerException if the database holds
   * NULL there. Columns read with ?.let pass null to the mapper without calling the adapter.
   * createdAt, updatedAt and reminderOffset are always decoded.
   */
  public fun <T : Any> selectForList(listId: String, mapper: (
    id: String,
    listId: String,
    title: String,
    description: String?,
    dueDate: LocalDate?,
    dueTime: LocalTime?,
    priority: Priority?,
    orderingKey: String,
    seriesId: String?,
    revealDate: LocalDate?,
    createdAt: Instant,
    updatedAt: Instant,
    reminderOffset: ReminderOffset,
    publicLinkToken: String?,
  ) -> T): Query<T> = SelectForListQuery(listId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)?.let { TodoItemEntityAdapter.dueDateAdapter.decode(it) },
      cursor.getString(5)?.let { TodoItemEntityAdapter.dueTimeAdapter.decode(it) },
      cursor.getString(6)?.let { TodoItemEntityAdapter.priorityAdapter.decode(it) },
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9)?.let { TodoItemEntityAdapter.revealDateAdapter.decode(it) },
      TodoItemEntityAdapter.createdAtAdapter.decode(cursor.getString(10)!!),
      TodoItemEntityAdapter.updatedAtAdapter.decode(cursor.getString(11)!!),
      TodoItemEntityAdapter.reminderOffsetAdapter.decode(cursor.getString(12)!!),
      cursor.getString(13)
    )
  }

  /**
   * The lambda names its list parameter listId_ so that it does not shadow this method's listId
   * argument.
   */
  public fun selectForList(listId: String): Query<TodoItemEntity> = selectForList(listId) {
      id, listId_, title, description, dueDate, dueTime, priority, orderingKey, seriesId, revealDate,
      createdAt, updatedAt, reminderOffset, publicLinkToken ->
    TodoItemEntity(
      id,
      listId_,
      title,
      description,
      dueDate,
      dueTime,
      priority,
      orderingKey,
      seriesId,
      revealDate,
      createdAt,
      updatedAt,
      reminderOffset,
      publicLinkToken
    )
  }

  /**
   * No argument is bound, so the Query constructor is called directly with the SQL and the
   * listened table name. Rows from every list come back ordered only by orderingKey, so items from
   * different lists can be interleaved.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    listId: String,
    title: String,
    description: String?,
    dueDate: LocalDate?,
    dueTime: LocalTime?,
    priority: Priority?,
    orderingKey: String,
    seriesId: String?,
    revealDate: LocalDate?,
    createdAt: Instant,
    updatedAt: Instant,
    reminderOffset: ReminderOffset,
    publicLinkToken: String?,
  ) -> T): Query<T> = Query(-1_569_838_657, arrayOf("TodoItemEntity"), driver, "TodoItems.sq",
      "selectAll",
      """
      |SELECT TodoItemEntity.id, TodoItemEntity.listId, TodoItemEntity.title, TodoItemEntity.description, TodoItemEntity.dueDate, TodoItemEntity.dueTime, TodoItemEntity.priority, TodoItemEntity.orderingKey, TodoItemEntity.seriesId, TodoItemEntity.revealDate, TodoItemEntity.createdAt, TodoItemEntity.updatedAt, TodoItemEntity.reminderOffset, TodoItemEntity.publicLinkToken
      |FROM TodoItemEntity
      |ORDER BY orderingKey ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)?.let { TodoItemEntityAdapter.dueDateAdapter.decode(it) },
      cursor.getString(5)?.let { TodoItemEntityAdapter.dueTimeAdapter.decode(it) },
      cursor.getString(6)?.let { TodoItemEntityAdapter.priorityAdapter.decode(it) },
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9)?.let { TodoItemEntityAdapter.revealDateAdapter.decode(it) },
      TodoItemEntityAdapter.createdAtAdapter.decode(cursor.getString(10)!!),
      TodoItemEntityAdapter.updatedAtAdapter.decode(cursor.getString(11)!!),
      TodoItemEntityAdapter.reminderOffsetAdapter.decode(cursor.getString(12)!!),
      cursor.getString(13)
    )
  }

  public fun selectAll(): Query<TodoItemEntity> = selectAll { id, listId, title, description,
      dueDate, dueTime, priority, orderingKey, seriesId, revealDate, createdAt, updatedAt,
      reminderOffset, publicLinkToken ->
    TodoItemEntity(
      id,
      listId,
      title,
      description,
      dueDate,
      dueTime,
      priority,
      orderingKey,
      seriesId,
      revealDate,
      createdAt,
      updatedAt,
      reminderOffset,
      publicLinkToken
    )
  }

  /**
   * Yields no row when the id is absent, so a single-result read such as executeAsOneOrNull
   * returns null in that case.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    listId: String,
    title: String,
    description: String?,
    dueDate: LocalDate?,
    dueTime: LocalTime?,
    priority: Priority?,
    orderingKey: String,
    seriesId: String?,
    revealDate: LocalDate?,
    createdAt: Instant,
    updatedAt: Instant,
    reminderOffset: ReminderOffset,
    publicLinkToken: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)?.let { TodoItemEntityAdapter.dueDateAdapter.decode(it) },
      cursor.getString(5)?.let { TodoItemEntityAdapter.dueTimeAdapter.decode(it) },
      cursor.getString(6)?.let { TodoItemEntityAdapter.priorityAdapter.decode(it) },
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9)?.let { TodoItemEntityAdapter.revealDateAdapter.decode(it) },
      TodoItemEntityAdapter.createdAtAdapter.decode(cursor.getString(10)!!),
      TodoItemEntityAdapter.updatedAtAdapter.decode(cursor.getString(11)!!),
      TodoItemEntityAdapter.reminderOffsetAdapter.decode(cursor.getString(12)!!),
      cursor.getString(13)
    )
  }

  /**
   * The lambda uses id_ to avoid shadowing the id argument that is bound into the query.
   */
  public fun selectById(id: String): Query<TodoItemEntity> = selectById(id) { id_, listId, title,
      description, dueDate, dueTime, priority, orderingKey, seriesId, revealDate, createdAt,
      updatedAt, reminderOffset, publicLinkToken ->
    TodoItemEntity(
      id_,
      listId,
      title,
      description,
      dueDate,
      dueTime,
      priority,
      orderingKey,
      seriesId,
      revealDate,
      createdAt,
      updatedAt,
      reminderOffset,
      publicLinkToken
    )
  }

  /**
   * An aggregate max always returns exactly one row. For a list with no items that row holds NULL,
   * so the mapper receives null instead of the query returning nothing.
   */
  public fun <T : Any> maxOrderingKeyForList(listId: String, mapper: (String?) -> T): Query<T> =
      MaxOrderingKeyForListQuery(listId) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * maxKey is null when the list has no items.
   */
  public fun maxOrderingKeyForList(listId: String): Query<MaxOrderingKeyForList> =
      maxOrderingKeyForList(listId) { maxKey ->
    MaxOrderingKeyForList(
      maxKey
    )
  }

  /**
   * Writes all fourteen columns in one statement. With INSERT OR REPLACE, SQLite first removes any
   * existing row that conflicts on a unique constraint, then inserts this one. The call therefore
   * both creates and fully overwrites an item, and no column is merged from the old row.
   */
  public fun insertOrReplace(
    id: String,
    listId: String,
    title: String,
    description: String?,
    dueDate: LocalDate?,
    dueTime: LocalTime?,
    priority: Priority?,
    orderingKey: String,
    seriesId: String?,
    revealDate: LocalDate?,
    createdAt: Instant,
    updatedAt: Instant,
    reminderOffset: ReminderOffset,
    publicLinkToken: String?,
  ): QueryResult<Long> {
    // The trailing 14 is the placeholder count and must equal the number of bindString calls
    // below.
    val result = driver.execute(2_059_444_178,
        """
        |INSERT OR REPLACE INTO TodoItemEntity (id, listId, title, description, dueDate, dueTime, priority, orderingKey, seriesId, revealDate, createdAt, updatedAt, reminderOffset, publicLinkToken)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          // Each bindString advances the index, so the order of these calls must match the column
          // list of the INSERT.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, listId)
          bindString(parameterIndex++, title)
          bindString(parameterIndex++, description)
          // Nullable typed values are encoded only when present. A null binds SQL NULL, which the
          // select methods read back as null.
          bindString(parameterIndex++, dueDate?.let { TodoItemEntityAdapter.dueDateAdapter.encode(it) })
          bindString(parameterIndex++, dueTime?.let { TodoItemEntityAdapter.dueTimeAdapter.encode(it) })
          bindString(parameterIndex++, priority?.let { TodoItemEntityAdapter.priorityAdapter.encode(it) })
          bindString(parameterIndex++, orderingKey)
          bindString(parameterIndex++, seriesId)
          bindString(parameterIndex++, revealDate?.let { TodoItemEntityAdapter.revealDateAdapter.encode(it) })
          // These three columns are non-null, so they are always encoded.
          bindString(parameterIndex++, TodoItemEntityAdapter.createdAtAdapter.encode(createdAt))
          bindString(parameterIndex++, TodoItemEntityAdapter.updatedAtAdapter.encode(updatedAt))
          bindString(parameterIndex++, TodoItemEntityAdapter.reminderOffsetAdapter.encode(reminderOffset))
          bindString(parameterIndex++, publicLinkToken)
        }
    notifyQueries(2_059_444_178) { emit ->
      emit("TodoItemEntity")
    }
    // Holds the driver's result for the statement, which is the affected-row count.
    return result
  }

  /**
   * Passing null clears the token. An unknown id updates 0 rows, but listeners are still notified.
   */
  public fun setPublicLinkToken(publicLinkToken: String?, id: String): QueryResult<Long> {
    // The value placeholder comes before the id placeholder, so the parameter order is value
    // first, then id.
    val result = driver.execute(348_399_482,
        """UPDATE TodoItemEntity SET publicLinkToken = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, publicLinkToken)
          bindString(parameterIndex++, id)
        }
    notifyQueries(348_399_482) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * Deleting an absent id returns 0 but still triggers a notification.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(2_000_228_515, """DELETE FROM TodoItemEntity WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(2_000_228_515) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * Removes every item of one list in a single statement; a list holding 3 items returns 3.
   */
  public fun deleteAllForList(listId: String): QueryResult<Long> {
    val result = driver.execute(-1_012_633_545,
        """DELETE FROM TodoItemEntity WHERE listId = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, listId)
        }
    notifyQueries(-1_012_633_545) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  public fun deleteWithoutList(): QueryResult<Long> {
    // The placeholder count is 0 because nothing is bound, so no binder block is passed.
    val result = driver.execute(352_645_013,
        """
        |DELETE FROM TodoItemEntity
        |WHERE listId NOT IN (SELECT id FROM ListEntity)
        """.trimMargin(), 0)
    notifyQueries(352_645_013) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * Empties the whole table and returns the number of rows removed.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-212_572_496, """DELETE FROM TodoItemEntity""", 0)
    notifyQueries(-212_572_496) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * Only the title changes; updatedAt is left as stored by this statement.
   */
  public fun updateTitle(title: String, id: String): QueryResult<Long> {
    val result = driver.execute(-1_852_860_599,
        """UPDATE TodoItemEntity SET title = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, title)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1_852_860_599) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * A null description stores NULL, which clears any existing text.
   */
  public fun updateDescription(description: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-611_860_435,
        """UPDATE TodoItemEntity SET description = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, description)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-611_860_435) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * Both columns are always written together, so passing a date with a null time clears any time
   * stored earlier.
   */
  public fun updateDue(
    dueDate: LocalDate?,
    dueTime: LocalTime?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_803_058_395,
        """UPDATE TodoItemEntity SET dueDate = ?, dueTime = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, dueDate?.let { TodoItemEntityAdapter.dueDateAdapter.encode(it) })
          bindString(parameterIndex++, dueTime?.let { TodoItemEntityAdapter.dueTimeAdapter.encode(it) })
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1_803_058_395) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * A null priority stores NULL, which reads back as null through the nullable decode path.
   */
  public fun updatePriority(priority: Priority?, id: String): QueryResult<Long> {
    val result = driver.execute(1_054_216_979,
        """UPDATE TodoItemEntity SET priority = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, priority?.let { TodoItemEntityAdapter.priorityAdapter.encode(it) })
          bindString(parameterIndex++, id)
        }
    notifyQueries(1_054_216_979) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * reminderOffset is non-null, so it is always encoded before binding.
   */
  public fun updateReminderOffset(reminderOffset: ReminderOffset, id: String): QueryResult<Long> {
    val result = driver.execute(-537_657_900,
        """UPDATE TodoItemEntity SET reminderOffset = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, TodoItemEntityAdapter.reminderOffsetAdapter.encode(reminderOffset))
          bindString(parameterIndex++, id)
        }
    notifyQueries(-537_657_900) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * The new key decides the row's position in selectForList and selectAll, which both sort by
   * orderingKey ascending.
   */
  public fun updateOrderingKey(orderingKey: String, id: String): QueryResult<Long> {
    val result = driver.execute(-927_761_380,
        """UPDATE TodoItemEntity SET orderingKey = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, orderingKey)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-927_761_380) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * seriesId and revealDate are set in one statement. Passing null for both detaches the item and
   * clears its reveal date.
   */
  public fun updateSeries(
    seriesId: String?,
    revealDate: LocalDate?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_636_489_306,
        """UPDATE TodoItemEntity SET seriesId = ?, revealDate = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, seriesId)
          bindString(parameterIndex++, revealDate?.let { TodoItemEntityAdapter.revealDateAdapter.encode(it) })
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1_636_489_306) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * Changes the list and the ordering key in one statement, so the item never appears in the new
   * list with a key taken from its old list.
   */
  public fun moveToList(
    listId: String,
    orderingKey: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_321_448_080,
        """UPDATE TodoItemEntity SET listId = ?, orderingKey = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, listId)
          bindString(parameterIndex++, orderingKey)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1_321_448_080) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * Keeps listId so that every run of the query, including reruns after a notification, binds the
   * same list.
   */
  private inner class SelectForListQuery<out T : Any>(
    public val listId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the table name that every write method emits, which links writes to
     * refetches of this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("TodoItemEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TodoItemEntity", listener = listener)
    }

    /**
     * This SELECT column order is what the positional cursor reads in selectForList rely on.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(365_663_781,
        """
        |SELECT TodoItemEntity.id, TodoItemEntity.listId, TodoItemEntity.title, TodoItemEntity.description, TodoItemEntity.dueDate, TodoItemEntity.dueTime, TodoItemEntity.priority, TodoItemEntity.orderingKey, TodoItemEntity.seriesId, TodoItemEntity.revealDate, TodoItemEntity.createdAt, TodoItemEntity.updatedAt, TodoItemEntity.reminderOffset, TodoItemEntity.publicLinkToken
        |FROM TodoItemEntity
        |WHERE listId = ?
        |ORDER BY orderingKey ASC
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, listId)
    }

    /**
     * Provides a label made of the file name and the query name.
     */
    override fun toString(): String = "TodoItems.sq:selectForList"
  }

  /**
   * Keeps the id so that each rerun binds the same item.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Any write to the table notifies this query, even one that touches a different id.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("TodoItemEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TodoItemEntity", listener = listener)
    }

    /**
     * The column order must match the positional reads in selectById.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_420_316_812,
        """
        |SELECT TodoItemEntity.id, TodoItemEntity.listId, TodoItemEntity.title, TodoItemEntity.description, TodoItemEntity.dueDate, TodoItemEntity.dueTime, TodoItemEntity.priority, TodoItemEntity.orderingKey, TodoItemEntity.seriesId, TodoItemEntity.revealDate, TodoItemEntity.createdAt, TodoItemEntity.updatedAt, TodoItemEntity.reminderOffset, TodoItemEntity.publicLinkToken
        |FROM TodoItemEntity
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "TodoItems.sq:selectById"
  }

  /**
   * Keeps listId so that each rerun after a notification computes the maximum for the same list.
   */
  private inner class MaxOrderingKeyForListQuery<out T : Any>(
    public val listId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the whole table, so writes to other lists also make this query run again.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("TodoItemEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TodoItemEntity", listener = listener)
    }

    /**
     * A single column aliased maxKey is read at index 0 by the mapper in maxOrderingKeyForList.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_862_326_566,
        """SELECT max(orderingKey) AS maxKey FROM TodoItemEntity WHERE listId = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, listId)
    }

    /**
     * Provides a label made of the file name and the query name.
     */
    override fun toString(): String = "TodoItems.sq:maxOrderingKeyForList"
  }
}
