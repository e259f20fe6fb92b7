package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class TodoItemAssigneesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    todoItemId: String,
    userId: String,
    displayName: String?,
    avatarVersion: Long?,
  ) -> T): Query<T> = Query(1_393_664_622, arrayOf("TodoItemAssigneeEntity", "TodoItemEntity"),
      driver, "TodoItemAssignees.sq", "selectAll", """
  |SELECT TodoItemAssigneeEntity.todoItemId, TodoItemAssigneeEntity.userId, TodoItemAssigneeEntity.displayName, TodoItemAssigneeEntity.avatarVersion
  |FROM TodoItemAssigneeEntity
  |JOIN TodoItemEntity ON TodoItemEntity.id = TodoItemAssigneeEntity.todoItemId
  |ORDER BY TodoItemAssigneeEntity.displayName COLLATE NOCASE ASC, TodoItemAssigneeEntity.userId ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)
    )
  }

  public fun selectAll(): Query<TodoItemAssigneeEntity> = selectAll(::TodoItemAssigneeEntity)

  public fun <T : Any> selectForTodoItem(todoItemId: String, mapper: (
    todoItemId: String,
    userId: String,
    displayName: String?,
    avatarVersion: Long?,
  ) -> T): Query<T> = SelectForTodoItemQuery(todoItemId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)
    )
  }

  public fun selectForTodoItem(todoItemId: String): Query<TodoItemAssigneeEntity> =
      selectForTodoItem(todoItemId, ::TodoItemAssigneeEntity)

  /**
   * INSERT OR REPLACE means a row that breaks a uniqueness constraint replaces the old row instead
   * of failing, so inserting the same assignee again works like an update.
   */
  public fun insert(
    todoItemId: String,
    userId: String,
    displayName: String?,
    avatarVersion: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(37_575_664,
        """
        |INSERT OR REPLACE INTO TodoItemAssigneeEntity (todoItemId, userId, displayName, avatarVersion)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, todoItemId)
          bindString(parameterIndex++, userId)
          bindString(parameterIndex++, displayName)
          bindLong(parameterIndex++, avatarVersion)
        }
    // Notification comes after the statement has run, so a listener that re-queries sees the new
    // row; only the assignee table is emitted.
    notifyQueries(37_575_664) { emit ->
      emit("TodoItemAssigneeEntity")
    }
    return result
  }

  public fun deleteForTodoItem(todoItemId: String): QueryResult<Long> {
    val result = driver.execute(1_419_158_560,
        """DELETE FROM TodoItemAssigneeEntity WHERE todoItemId = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, todoItemId)
        }
    notifyQueries(1_419_158_560) { emit ->
      emit("TodoItemAssigneeEntity")
    }
    return result
  }

  public fun deleteWithoutTodoItem(): QueryResult<Long> {
    val result = driver.execute(-795_043_297,
        """
        |DELETE FROM TodoItemAssigneeEntity
        |WHERE todoItemId NOT IN (SELECT id FROM TodoItemEntity)
        """.trimMargin(), 0)
    notifyQueries(-795_043_297) { emit ->
      emit("TodoItemAssigneeEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1_544_036_513,
        """DELETE FROM TodoItemAssigneeEntity""", 0)
    notifyQueries(-1_544_036_513) { emit ->
      emit("TodoItemAssigneeEntity")
    }
    return result
  }

  private inner class SelectForTodoItemQuery<out T : Any>(
    public val todoItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TodoItemAssigneeEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TodoItemAssigneeEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_421_875_153,
        """
        |SELECT TodoItemAssigneeEntity.todoItemId, TodoItemAssigneeEntity.userId, TodoItemAssigneeEntity.displayName, TodoItemAssigneeEntity.avatarVersion
        |FROM TodoItemAssigneeEntity
        |WHERE todoItemId = ?
        |ORDER BY displayName COLLATE NOCASE ASC, userId ASC
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, todoItemId)
    }

    override fun toString(): String = "TodoItemAssignees.sq:selectForTodoItem"
  }
}
