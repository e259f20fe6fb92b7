package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.time.Instant

/**
 * The adapter holds the encoders and decoders for changedAt and notBefore, and both the reads and
 * insert use it for every Instant conversion. TransacterImpl supplies driver and notifyQueries.
 */
public class PendingChangesQueries public constructor(
  driver: SqlDriver,
  private val PendingChangeEntityAdapter: PendingChangeEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * The cursor lambda reads columns by index in the order of the SELECT list, so changing that
   * list means shifting every index here. Columns 0, 1, 3, 5 and 6 are asserted non-null with !!,
   * so a NULL in any of them throws. subitemId, fieldKey and notBefore may be null, and notBefore
   * is decoded only when present.
   */
  public fun <T : Any> selectAll(mapper: (
    seq: Long,
    todoItemId: String,
    subitemId: String?,
    kind: String,
    fieldKey: String?,
    payload: String,
    changedAt: Instant,
    notBefore: Instant?,
  ) -> T): Query<T> = Query(1_611_846_953, arrayOf("PendingChangeEntity"), driver, "PendingChanges.sq",
      "selectAll",
      "SELECT PendingChangeEntity.seq, PendingChangeEntity.todoItemId, PendingChangeEntity.subitemId, PendingChangeEntity.kind, PendingChangeEntity.fieldKey, PendingChangeEntity.payload, PendingChangeEntity.changedAt, PendingChangeEntity.notBefore FROM PendingChangeEntity ORDER BY seq ASC") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      PendingChangeEntityAdapter.changedAtAdapter.decode(cursor.getString(6)!!),
      cursor.getString(7)?.let { PendingChangeEntityAdapter.notBeforeAdapter.decode(it) }
    )
  }

  /**
   * Passes the PendingChangeEntity constructor as the mapper, so each result row becomes a full
   * entity object.
   */
  public fun selectAll(): Query<PendingChangeEntity> = selectAll { seq, todoItemId, subitemId,
      kind, fieldKey, payload, changedAt, notBefore ->
    PendingChangeEntity(
      seq,
      todoItemId,
      subitemId,
      kind,
      fieldKey,
      payload,
      changedAt,
      notBefore
    )
  }

  public fun <T : Any> selectForTodoItem(todoItemId: String, mapper: (
    seq: Long,
    todoItemId: String,
    subitemId: String?,
    kind: String,
    fieldKey: String?,
    payload: String,
    changedAt: Instant,
    notBefore: Instant?,
  ) -> T): Query<T> = SelectForTodoItemQuery(todoItemId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      PendingChangeEntityAdapter.changedAtAdapter.decode(cursor.getString(6)!!),
      cursor.getString(7)?.let { PendingChangeEntityAdapter.notBeforeAdapter.decode(it) }
    )
  }

  public fun selectForTodoItem(todoItemId: String): Query<PendingChangeEntity> =
      selectForTodoItem(todoItemId) { seq, todoItemId_, subitemId, kind, fieldKey, payload, changedAt, notBefore ->
    PendingChangeEntity(
      seq,
      todoItemId_,
      subitemId,
      kind,
      fieldKey,
      payload,
      changedAt,
      notBefore
    )
  }

  /**
   * count(*) returns one row holding 0 when nothing matches, so the !! on column 0 also holds for
   * an unknown id.
   */
  public fun countForTodoItem(todoItemId: String): Query<Long> = CountForTodoItemQuery(todoItemId) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts rows across the whole table; the SQL is fixed, so a plain Query is enough here and no
   * custom class is needed.
   */
  public fun countAll(): Query<Long> = Query(-2_065_820_818, arrayOf("PendingChangeEntity"),
      driver, "PendingChanges.sq", "countAll", "SELECT count(*) FROM PendingChangeEntity") { cursor
      ->
    cursor.getLong(0)!!
  }

  /**
   * Maps archive rows through the generic selectArchives below; the kind filter is a literal in
   * the SQL, not a bound parameter.
   */
  public fun selectArchives(): Query<PendingChangeEntity> = selectArchives { seq, todoItemId,
      subitemId, kind, fieldKey, payload, changedAt, notBefore ->
    PendingChangeEntity(
      seq,
      todoItemId,
      subitemId,
      kind,
      fieldKey,
      payload,
      changedAt,
      notBefore
    )
  }

  /**
   * Pending `ARCHIVE_TODO_ITEM` rows, oldest first.
   */
  public fun <T : Any> selectArchives(mapper: (
    seq: Long,
    todoItemId: String,
    subitemId: String?,
    kind: String,
    fieldKey: String?,
    payload: String,
    changedAt: Instant,
    notBefore: Instant?,
  ) -> T): Query<T> = Query(-850_013_847, arrayOf("PendingChangeEntity"), driver, "PendingChanges.sq",
      "selectArchives",
      "SELECT PendingChangeEntity.seq, PendingChangeEntity.todoItemId, PendingChangeEntity.subitemId, PendingChangeEntity.kind, PendingChangeEntity.fieldKey, PendingChangeEntity.payload, PendingChangeEntity.changedAt, PendingChangeEntity.notBefore FROM PendingChangeEntity WHERE kind = 'ARCHIVE_TODO_ITEM' ORDER BY seq ASC") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      PendingChangeEntityAdapter.changedAtAdapter.decode(cursor.getString(6)!!),
      cursor.getString(7)?.let { PendingChangeEntityAdapter.notBeforeAdapter.decode(it) }
    )
  }

  /**
   * Appends one change row. seq is left out of the column list, so the database assigns it, and
   * callers later use it to order rows or delete them.
   */
  public fun insert(
    todoItemId: String,
    subitemId: String?,
    kind: String,
    fieldKey: String?,
    payload: String,
    changedAt: Instant,
    notBefore: Instant?,
  ): QueryResult<Long> {
    val result = driver.execute(-1_122_985_195,
        """
    |INSERT INTO PendingChangeEntity (todoItemId, subitemId, kind, fieldKey, payload, changedAt, notBefore)
    |VALUES (?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 7) {
          // Values are bound by position from 0, in the same order as the column list, so
          // reordering either side would store values in the wrong columns. subitemId and fieldKey
          // may be bound as null.
          var parameterIndex = 0
          bindString(parameterIndex++, todoItemId)
          bindString(parameterIndex++, subitemId)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, fieldKey)
          bindString(parameterIndex++, payload)
          // Encoded with the same adapter that the reads use to decode column 6, so the stored
          // text comes back as an Instant.
          bindString(parameterIndex++, PendingChangeEntityAdapter.changedAtAdapter.encode(changedAt))
          // notBefore is encoded only when it is non-null; otherwise SQL NULL is bound, and the
          // reads map that back to null.
          bindString(parameterIndex++, notBefore?.let { PendingChangeEntityAdapter.notBeforeAdapter.encode(it) })
        }
    // Notifying the PendingChangeEntity table after the write makes live queries (selectAll, the
    // counts, the per-item reads) run again. Every mutating method here repeats this step.
    notifyQueries(-1_122_985_195) { emit ->
      emit("PendingChangeEntity")
    }
    return result
  }

  /**
   * Removes the single row whose seq matches, using the key that the select results expose.
   */
  public fun deleteBySeq(seq: Long): QueryResult<Long> {
    val result = driver.execute(1_460_708_033, "DELETE FROM PendingChangeEntity WHERE seq = ?", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, seq)
        }
    notifyQueries(1_460_708_033) { emit ->
      emit("PendingChangeEntity")
    }
    return result
  }

  /**
   * The operator is built into the SQL because = never matches NULL. For example, a null fieldKey
   * gives WHERE fieldKey IS ? with null bound, which deletes rows that have no fieldKey. A
   * fieldKey of "k" gives WHERE fieldKey = ?, which deletes only the rows whose fieldKey is "k".
   */
  public fun deleteByFieldKey(fieldKey: String?): QueryResult<Long> {
    // The statement identifier is null because the SQL text takes two forms, so no single cached
    // statement fits both; notifyQueries below still passes a fixed identifier.
    val result = driver.execute(null,
        "DELETE FROM PendingChangeEntity WHERE fieldKey ${ if (fieldKey == null) "IS" else "=" } ?",
        1) {
          var parameterIndex = 0
          bindString(parameterIndex++, fieldKey)
        }
    notifyQueries(-869_535_261) { emit ->
      emit("PendingChangeEntity")
    }
    return result
  }

  public fun deleteForTodoItem(todoItemId: String): QueryResult<Long> {
    val result = driver.execute(2_084_760_539,
        "DELETE FROM PendingChangeEntity WHERE todoItemId = ?", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, todoItemId)
        }
    notifyQueries(2_084_760_539) { emit ->
      emit("PendingChangeEntity")
    }
    return result
  }

  /**
   * Delete pending rows whose subitemId matches.
   */
  public fun deleteForSubitem(subitemId: String?): QueryResult<Long> {
    // As in deleteByFieldKey, a null subitemId switches the SQL to IS, which deletes the rows that
    // have no subitem.
    val result = driver.execute(null,
        "DELETE FROM PendingChangeEntity WHERE subitemId ${ if (subitemId == null) "IS" else "=" } ?",
        1) {
          var parameterIndex = 0
          bindString(parameterIndex++, subitemId)
        }
    notifyQueries(1_012_104_625) { emit ->
      emit("PendingChangeEntity")
    }
    return result
  }

  /**
   * Delete any pending `ARCHIVE_TODO_ITEM` rows for this todo item.
   */
  public fun deleteArchiveFor(todoItemId: String): QueryResult<Long> {
    val result = driver.execute(1_627_390_478,
        "DELETE FROM PendingChangeEntity WHERE todoItemId = ? AND kind = 'ARCHIVE_TODO_ITEM'", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, todoItemId)
        }
    notifyQueries(1_627_390_478) { emit ->
      emit("PendingChangeEntity")
    }
    return result
  }

  /**
   * Binds no parameters, hence the count of 0; listeners are notified even when the table was
   * already empty.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1_325_854_182, """DELETE FROM PendingChangeEntity""", 0)
    notifyQueries(-1_325_854_182) { emit ->
      emit("PendingChangeEntity")
    }
    return result
  }

  private inner class SelectForTodoItemQuery<out T : Any>(
    public val todoItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PendingChangeEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PendingChangeEntity", listener = listener)
    }

    /**
     * The mapper comes from Query, and the trailing lambda binds the one parameter, whose count is
     * given as 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      -756_273_174,
      "SELECT PendingChangeEntity.seq, PendingChangeEntity.todoItemId, PendingChangeEntity.subitemId, PendingChangeEntity.kind, PendingChangeEntity.fieldKey, PendingChangeEntity.payload, PendingChangeEntity.changedAt, PendingChangeEntity.notBefore FROM PendingChangeEntity WHERE todoItemId = ? ORDER BY seq ASC",
      mapper,
      1
    ) {
      var parameterIndex = 0
      bindString(parameterIndex++, todoItemId)
    }

    override fun toString(): String = "PendingChanges.sq:selectForTodoItem"
  }

  /**
   * Works like SelectForTodoItemQuery but for the per-item count: the listener registration is
   * identical, and only the SQL and the toString label differ.
   */
  private inner class CountForTodoItemQuery<out T : Any>(
    public val todoItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PendingChangeEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PendingChangeEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      -2_046_076_625,
      """SELECT count(*) FROM PendingChangeEntity WHERE todoItemId = ?""",
      mapper,
      1
    ) {
      var parameterIndex = 0
      bindString(parameterIndex++, todoItemId)
    }

    override fun toString(): String = "PendingChanges.sq:countForTodoItem"
  }
}
