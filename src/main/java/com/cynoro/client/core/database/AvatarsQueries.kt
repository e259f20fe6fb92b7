/*
 * Stores and reads per-user avatar images in the AvatarEntity table through the shared SQLDelight
 * driver. Reads go through SelectForUserQuery, which registers its listeners on the "AvatarEntity"
 * table name. Every write method runs its statement and then calls notifyQueries with that same
 * name, so listening queries learn to re-run and see the new rows.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AvatarsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 2, matching the SELECT order, and each !! throws if a column
   * comes back null.
   */
  public fun <T : Any> selectForUser(userId: String, mapper: (userId_: String, version: Long,
      image: ByteArray) -> T): Query<T> = SelectForUserQuery(userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getBytes(2)!!
    )
  }

  public fun selectForUser(userId: String): Query<AvatarEntity> = selectForUser(userId) { userId_,
      version, image ->
    AvatarEntity(
      userId_,
      version,
      image
    )
  }

  public fun upsert(
    userId: String,
    version: Long,
    image: ByteArray,
  ): QueryResult<Long> {
    // With INSERT OR REPLACE, SQLite deletes any row that breaks a uniqueness constraint before
    // inserting, so writing an existing key overwrites it.
    val result = driver.execute(865346389,
        """INSERT OR REPLACE INTO AvatarEntity (userId, version, image) VALUES (?, ?, ?)""", 3) {
          // Binding indices start at 0 here and must follow the order of the ? placeholders.
          var parameterIndex = 0
          bindString(parameterIndex++, userId)
          bindLong(parameterIndex++, version)
          bindBytes(parameterIndex++, image)
        }
    // This runs only after the write has executed, so listeners that re-query read the changed
    // rows.
    notifyQueries(865346389) { emit ->
      emit("AvatarEntity")
    }
    return result
  }

  public fun deleteForUser(userId: String): QueryResult<Long> {
    val result = driver.execute(-1268765917, """DELETE FROM AvatarEntity WHERE userId = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, userId)
        }
    notifyQueries(-1268765917) { emit ->
      emit("AvatarEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-2104617968, """DELETE FROM AvatarEntity""", 0)
    notifyQueries(-2104617968) { emit ->
      emit("AvatarEntity")
    }
    return result
  }

  /**
   * Being an inner class lets it use the outer class's driver for listeners and execution.
   */
  private inner class SelectForUserQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AvatarEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AvatarEntity", listener = listener)
    }

    /**
     * The SELECT runs again on each call, so results reflect the table at that moment.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-340537678,
        """SELECT AvatarEntity.userId, AvatarEntity.version, AvatarEntity.image FROM AvatarEntity WHERE userId = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, userId)
    }

    override fun toString(): String = "Avatars.sq:selectForUser"
  }
}
