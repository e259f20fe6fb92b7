/*
 * Writes and prunes list rows and has no read query of its own. Lists are read through
 * MembershipsQueries.selectListsForUser, which also listens on ListEntity, so it re-runs after
 * each write here.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

import kotlin.time.Instant

public class ListsQueries(
  driver: SqlDriver,
  private val ListEntityAdapter: ListEntity.Adapter,
) : TransacterImpl(driver) {
  public fun insertOrReplace(
    id: String,
    name: String,
    emojiIcon: String,
    updatedAt: Instant,
    colour: String,
    memberCount: Long?,
    frozen: Boolean,
    ownerName: String?,
    pictogram: String?,
  ): QueryResult<Long> {
    val result = driver.execute(625_398_421,
        """
        |INSERT OR REPLACE INTO ListEntity (id, name, emojiIcon, updatedAt, colour, memberCount, frozen, ownerName, pictogram)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, emojiIcon)
          bindString(parameterIndex++, ListEntityAdapter.updatedAtAdapter.encode(updatedAt))
          bindString(parameterIndex++, colour)
          // memberCount, ownerName and pictogram are nullable and bind as SQL NULL when null;
          // updatedAt goes in as the text that updatedAtAdapter encodes.
          bindLong(parameterIndex++, memberCount)
          bindBoolean(parameterIndex++, frozen)
          bindString(parameterIndex++, ownerName)
          bindString(parameterIndex++, pictogram)
        }
    notifyQueries(625_398_421) { emit ->
      emit("ListEntity")
    }
    return result
  }

  /**
   * Deletes lists that no MembershipEntity row references for any user. A list still held by
   * another user's membership stays, so this only clears what membership deletes have left behind.
   */
  public fun deleteWithoutMembership(): QueryResult<Long> {
    val result = driver.execute(1_044_459_856,
        """
        |DELETE FROM ListEntity
        |WHERE id NOT IN (SELECT listId FROM MembershipEntity)
        """.trimMargin(), 0)
    notifyQueries(1_044_459_856) { emit ->
      emit("ListEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1_075_619_763, """DELETE FROM ListEntity""", 0)
    notifyQueries(1_075_619_763) { emit ->
      emit("ListEntity")
    }
    return result
  }
}
