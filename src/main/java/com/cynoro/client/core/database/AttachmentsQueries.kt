/*
 * Reads and writes the attachment rows of to-do items through a SqlDriver, turning the createdAt
 * text into an Instant and back through the adapter's createdAtAdapter. Each write runs one SQL
 * statement and then calls notifyQueries for the AttachmentEntity table. SelectForTodoItemQuery
 * registers its listeners on that same table, so a live selectForTodoItem query re-runs after any
 * insert or delete here. Reads take a mapper over the six columns, and the overload without a
 * mapper builds AttachmentEntity from them.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import kotlin.time.Instant

public class AttachmentsQueries(
  driver: SqlDriver,
  private val AttachmentEntityAdapter: AttachmentEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Cursor columns are read by position, 0 to 5, in the order of the SELECT list in
   * SelectForTodoItemQuery, so the two must change together; each !! throws if its column comes
   * back NULL.
   */
  public fun <T : Any> selectForTodoItem(todoItemId: String, mapper: (
    id: String,
    todoItemId: String,
    fileName: String,
    contentType: String,
    sizeBytes: Long,
    createdAt: Instant,
  ) -> T): Query<T> = SelectForTodoItemQuery(todoItemId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      AttachmentEntityAdapter.createdAtAdapter.decode(cursor.getString(5)!!)
    )
  }

  public fun selectForTodoItem(todoItemId: String): Query<AttachmentEntity> =
      selectForTodoItem(todoItemId) { id, todoItemId_, fileName, contentType, sizeBytes, createdAt ->
    AttachmentEntity(
      id,
      todoItemId_,
      fileName,
      contentType,
      sizeBytes,
      createdAt
    )
  }

  /**
   * INSERT OR REPLACE means a row that clashes on a unique key is deleted and this one inserted,
   * so saving the same attachment again overwrites it instead of failing.
   */
  public fun insertOrReplace(
    id: String,
    todoItemId: String,
    fileName: String,
    contentType: String,
    sizeBytes: Long,
    createdAt: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(-46_436_710,
        """
        |INSERT OR REPLACE INTO AttachmentEntity (id, todoItemId, fileName, contentType, sizeBytes, createdAt)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          // Binds must follow the column order of the INSERT; the index starts at 0 and rises by
          // one per bind.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, todoItemId)
          bindString(parameterIndex++, fileName)
          bindString(parameterIndex++, contentType)
          bindLong(parameterIndex++, sizeBytes)
          bindString(parameterIndex++, AttachmentEntityAdapter.createdAtAdapter.encode(createdAt))
        }
    notifyQueries(-46_436_710) { emit ->
      emit("AttachmentEntity")
    }
    return result
  }

  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(-237_361_957,
        """DELETE FROM AttachmentEntity WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(-237_361_957) { emit ->
      emit("AttachmentEntity")
    }
    return result
  }

  public fun deleteAllForTodoItem(todoItemId: String): QueryResult<Long> {
    val result = driver.execute(-1_224_393_270,
        """DELETE FROM AttachmentEntity WHERE todoItemId = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, todoItemId)
        }
    notifyQueries(-1_224_393_270) { emit ->
      emit("AttachmentEntity")
    }
    return result
  }

  public fun deleteWithoutTodoItem(): QueryResult<Long> {
    val result = driver.execute(1_549_945_016,
        """
        |DELETE FROM AttachmentEntity
        |WHERE todoItemId NOT IN (SELECT id FROM TodoItemEntity)
        """.trimMargin(), 0)
    notifyQueries(1_549_945_016) { emit ->
      emit("AttachmentEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1_654_909_816, """DELETE FROM AttachmentEntity""", 0)
    notifyQueries(1_654_909_816) { emit ->
      emit("AttachmentEntity")
    }
    return result
  }

  private inner class SelectForTodoItemQuery<out T : Any>(
    public val todoItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AttachmentEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AttachmentEntity", listener = listener)
    }

    /**
     * ORDER BY createdAt sorts the text that createdAtAdapter.encode stored, so it follows time
     * order only as far as that text sorts the same way.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_378_956_472,
        """
        |SELECT AttachmentEntity.id, AttachmentEntity.todoItemId, AttachmentEntity.fileName, AttachmentEntity.contentType, AttachmentEntity.sizeBytes, AttachmentEntity.createdAt
        |FROM AttachmentEntity
        |WHERE todoItemId = ?
        |ORDER BY createdAt ASC
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, todoItemId)
    }

    override fun toString(): String = "Attachments.sq:selectForTodoItem"
  }
}
