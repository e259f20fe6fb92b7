/*
 * Keeps one hash string per list id and lets callers read every pair, replace one, or delete by
 * list, for lists that no longer exist, or all at once. Every write notifies the
 * ListItemsHashEntity table, which is the table selectAll watches.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class ListItemsHashesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (listId: String, hash: String) -> T): Query<T> =
      Query(-873_509_287, arrayOf("ListItemsHashEntity"), driver,
      "ListItemsHashes.sq", "selectAll",
      """
  |SELECT ListItemsHashEntity.listId, ListItemsHashEntity.hash
  |FROM ListItemsHashEntity
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * The constructor reference works because ListItemsHashEntity takes listId and hash in the same
   * order as the mapper.
   */
  public fun selectAll(): Query<ListItemsHashEntity> = selectAll(::ListItemsHashEntity)

  public fun upsert(listId: String, hash: String): QueryResult<Long> {
    val result = driver.execute(1_825_605_211,
        """INSERT OR REPLACE INTO ListItemsHashEntity (listId, hash) VALUES (?, ?)""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, listId)
          bindString(parameterIndex++, hash)
        }
    notifyQueries(1_825_605_211) { emit ->
      emit("ListItemsHashEntity")
    }
    return result
  }

  public fun deleteForList(listId: String): QueryResult<Long> {
    val result = driver.execute(1_665_219_120,
        """DELETE FROM ListItemsHashEntity WHERE listId = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, listId)
        }
    notifyQueries(1_665_219_120) { emit ->
      emit("ListItemsHashEntity")
    }
    return result
  }

  /**
   * Drops hashes whose listId has no ListEntity row; for example, after
   * ListsQueries.deleteWithoutMembership removes list "L1", the hash for "L1" goes here. It only
   * finds rows that earlier list deletes have left behind.
   */
  public fun deleteWithoutList(): QueryResult<Long> {
    val result = driver.execute(-28_517_841,
        """
        |DELETE FROM ListItemsHashEntity
        |WHERE listId NOT IN (SELECT id FROM ListEntity)
        """.trimMargin(), 0)
    notifyQueries(-28_517_841) { emit ->
      emit("ListItemsHashEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(483_756_874,
        """DELETE FROM ListItemsHashEntity""", 0)
    notifyQueries(483_756_874) { emit ->
      emit("ListItemsHashEntity")
    }
    return result
  }
}
