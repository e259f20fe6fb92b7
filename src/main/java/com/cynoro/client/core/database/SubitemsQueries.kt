/*
 * Stores the subitems of to-do items and reads them by item, by id, or as the greatest ordering
 * key for an item. Each read takes a mapper over the selected columns, decoding createdAt and
 * updatedAt through the adapter, and an overload builds SubitemEntity or
 * MaxOrderingKeyForTodoItem. The three read classes listen on the whole SubitemEntity table, and
 * every write notifies that table, so any live subitem query re-runs after any insert, update or
 * delete. Items list their subitems in orderingKey text order, and the max query compares keys the
 * same way.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import kotlin.time.Instant

public class SubitemsQueries(
  driver: SqlDriver,
  private val SubitemEntityAdapter: SubitemEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Columns 0 to 6 follow the SELECT list of SelectForTodoItemQuery. done is read with getBoolean,
   * and every column is asserted non-null with !!, so a NULL in any of them throws.
   */
  public fun <T : Any> selectForTodoItem(todoItemId: String, mapper: (
    id: String,
    todoItemId: String,
    title: String,
    done: Boolean,
    orderingKey: String,
    createdAt: Instant,
    updatedAt: Instant,
  ) -> T): Query<T> = SelectForTodoItemQuery(todoItemId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBoolean(3)!!,
      cursor.getString(4)!!,
      SubitemEntityAdapter.createdAtAdapter.decode(cursor.getString(5)!!),
      SubitemEntityAdapter.updatedAtAdapter.decode(cursor.getString(6)!!)
    )
  }

  public fun selectForTodoItem(todoItemId: String): Query<SubitemEntity> =
      selectForTodoItem(todoItemId, ::SubitemEntity)

  /**
   * Reads the same seven columns in the same positions as selectForTodoItem but filters on the
   * subitem's own id instead of its item.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    todoItemId: String,
    title: String,
    done: Boolean,
    orderingKey: String,
    createdAt: Instant,
    updatedAt: Instant,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBoolean(3)!!,
      cursor.getString(4)!!,
      SubitemEntityAdapter.createdAtAdapter.decode(cursor.getString(5)!!),
      SubitemEntityAdapter.updatedAtAdapter.decode(cursor.getString(6)!!)
    )
  }

  public fun selectById(id: String): Query<SubitemEntity> = selectById(id, ::SubitemEntity)

  /**
   * An item without subitems still yields one row whose value is null.
   */
  public fun <T : Any> maxOrderingKeyForTodoItem(todoItemId: String, mapper: (String?) -> T):
      Query<T> = MaxOrderingKeyForTodoItemQuery(todoItemId) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * The aggregate always yields one row, so executeAsOne on this query does not throw for an item
   * without subitems; the empty case shows up as a null maxKey inside the wrapper.
   */
  public fun maxOrderingKeyForTodoItem(todoItemId: String): Query<MaxOrderingKeyForTodoItem> =
      maxOrderingKeyForTodoItem(todoItemId) { maxKey ->
    MaxOrderingKeyForTodoItem(
      maxKey
    )
  }

  /**
   * INSERT OR REPLACE replaces the whole row on a clash with a unique key, createdAt included, so
   * inserting an existing subitem again stores whatever createdAt is passed now.
   */
  public fun insertOrReplace(
    id: String,
    todoItemId: String,
    title: String,
    done: Boolean,
    orderingKey: String,
    createdAt: Instant,
    updatedAt: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(909_087_370,
        """
        |INSERT OR REPLACE INTO SubitemEntity (id, todoItemId, title, done, orderingKey, createdAt, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, todoItemId)
          bindString(parameterIndex++, title)
          bindBoolean(parameterIndex++, done)
          bindString(parameterIndex++, orderingKey)
          bindString(parameterIndex++, SubitemEntityAdapter.createdAtAdapter.encode(createdAt))
          bindString(parameterIndex++, SubitemEntityAdapter.updatedAtAdapter.encode(updatedAt))
        }
    notifyQueries(909_087_370) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  /**
   * Changes only title. None of the three update methods set updatedAt, so it keeps the value the
   * last insertOrReplace stored.
   */
  public fun updateTitle(title: String, id: String): QueryResult<Long> {
    val result = driver.execute(1_209_312_769,
        """UPDATE SubitemEntity SET title = ? WHERE id = ?""", 2) {
          // Binds follow SQL order: title first, then id for the WHERE clause. An id with no row
          // updates nothing.
          var parameterIndex = 0
          bindString(parameterIndex++, title)
          bindString(parameterIndex++, id)
        }
    notifyQueries(1_209_312_769) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  public fun updateDone(done: Boolean, id: String): QueryResult<Long> {
    val result = driver.execute(2_116_748_985,
        """UPDATE SubitemEntity SET done = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindBoolean(parameterIndex++, done)
          bindString(parameterIndex++, id)
        }
    notifyQueries(2_116_748_985) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  /**
   * The new key takes effect through text comparison. For example, giving a subitem key "a5"
   * places it after a sibling keyed "a10", because '5' sorts after '1'.
   */
  public fun updateOrderingKey(orderingKey: String, id: String): QueryResult<Long> {
    val result = driver.execute(1_680_908_500,
        """UPDATE SubitemEntity SET orderingKey = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, orderingKey)
          bindString(parameterIndex++, id)
        }
    notifyQueries(1_680_908_500) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(-117_749_013,
        """DELETE FROM SubitemEntity WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(-117_749_013) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  public fun deleteAllForTodoItem(todoItemId: String): QueryResult<Long> {
    val result = driver.execute(1_236_930_522,
        """DELETE FROM SubitemEntity WHERE todoItemId = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, todoItemId)
        }
    notifyQueries(1_236_930_522) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  public fun deleteWithoutTodoItem(): QueryResult<Long> {
    val result = driver.execute(541_571_240,
        """
        |DELETE FROM SubitemEntity
        |WHERE todoItemId NOT IN (SELECT id FROM TodoItemEntity)
        """.trimMargin(), 0)
    notifyQueries(541_571_240) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-557_989_016, """DELETE FROM SubitemEntity""", 0)
    notifyQueries(-557_989_016) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  private inner class SelectForTodoItemQuery<out T : Any>(
    public val todoItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SubitemEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SubitemEntity", listener = listener)
    }

    /**
     * ORDER BY orderingKey ASC compares the key text, so "a10" comes before "a9".
     * MaxOrderingKeyForTodoItemQuery uses the same comparison, so its result is the key of the
     * last subitem returned here.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_051_650_360,
        """
        |SELECT SubitemEntity.id, SubitemEntity.todoItemId, SubitemEntity.title, SubitemEntity.done, SubitemEntity.orderingKey, SubitemEntity.createdAt, SubitemEntity.updatedAt
        |FROM SubitemEntity
        |WHERE todoItemId = ?
        |ORDER BY orderingKey ASC
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, todoItemId)
    }

    override fun toString(): String = "Subitems.sq:selectForTodoItem"
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SubitemEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SubitemEntity", listener = listener)
    }

    /**
     * There is no ORDER BY, because the filter is on id alone.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(756_672_956,
        """
        |SELECT SubitemEntity.id, SubitemEntity.todoItemId, SubitemEntity.title, SubitemEntity.done, SubitemEntity.orderingKey, SubitemEntity.createdAt, SubitemEntity.updatedAt
        |FROM SubitemEntity
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Subitems.sq:selectById"
  }

  private inner class MaxOrderingKeyForTodoItemQuery<out T : Any>(
    public val todoItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SubitemEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SubitemEntity", listener = listener)
    }

    /**
     * max over a text column returns the greatest string under the column's collation; keys "a",
     * "ab" and "b" give "b". The result is read as a nullable string.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_130_159_981,
        """SELECT max(orderingKey) AS maxKey FROM SubitemEntity WHERE todoItemId = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, todoItemId)
    }

    override fun toString(): String = "Subitems.sq:maxOrderingKeyForTodoItem"
  }
}
