/*
 * Records which lists each user belongs to, along with that user's role, orderingKey, showOnHome
 * and updatedAt, and reads them back joined with the list rows. selectListsForUser maps each
 * joined row by position, decoding role and updatedAt through the membership adapter. The overload
 * without a mapper builds SelectListsForUser from the same twelve values. Writes here notify only
 * MembershipEntity, but the join query also listens on ListEntity, so writes from ListsQueries
 * reach it too. Removing memberships here is what lets ListsQueries.deleteWithoutMembership prune
 * lists.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.cynoro.client.core.model.Role

import kotlin.time.Instant

public class MembershipsQueries(
  driver: SqlDriver,
  private val MembershipEntityAdapter: MembershipEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * One row per list the user is a member of: the list's columns joined with that user's
   * membership. role, orderingKey, showOnHome and updatedAt come from the membership.
   */
  public fun <T : Any> selectListsForUser(userId: String, mapper: (
    id: String,
    name: String,
    emojiIcon: String,
    pictogram: String?,
    colour: String,
    memberCount: Long?,
    showOnHome: Boolean,
    frozen: Boolean,
    ownerName: String?,
    role: Role,
    orderingKey: String,
    updatedAt: Instant,
  ) -> T): Query<T> = SelectListsForUserQuery(userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5),
      cursor.getBoolean(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getString(8),
      MembershipEntityAdapter.roleAdapter.decode(cursor.getString(9)!!),
      cursor.getString(10)!!,
      MembershipEntityAdapter.updatedAtAdapter.decode(cursor.getString(11)!!)
    )
  }

  /**
   * Passing ::SelectListsForUser relies on its constructor taking the twelve values in exactly the
   * mapper's order. Reordering either side fails to compile, or, where neighbouring parameters are
   * both strings, swaps fields without any error.
   */
  public fun selectListsForUser(userId: String): Query<SelectListsForUser> =
      selectListsForUser(userId, ::SelectListsForUser)

  /**
   * INSERT OR REPLACE overwrites a membership that clashes on a unique key, so saving a row again
   * replaces its stored role, orderingKey, updatedAt and showOnHome.
   */
  public fun insertOrReplace(
    id: String,
    userId: String,
    listId: String,
    role: Role,
    orderingKey: String,
    updatedAt: Instant,
    showOnHome: Boolean,
  ): QueryResult<Long> {
    val result = driver.execute(1_584_547_277,
        """
        |INSERT OR REPLACE INTO MembershipEntity (id, userId, listId, role, orderingKey, updatedAt, showOnHome)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, userId)
          bindString(parameterIndex++, listId)
          bindString(parameterIndex++, MembershipEntityAdapter.roleAdapter.encode(role))
          bindString(parameterIndex++, orderingKey)
          bindString(parameterIndex++, MembershipEntityAdapter.updatedAtAdapter.encode(updatedAt))
          bindBoolean(parameterIndex++, showOnHome)
        }
    notifyQueries(1_584_547_277) { emit ->
      emit("MembershipEntity")
    }
    return result
  }

  /**
   * Removes all of the user's memberships. Their lists keep their rows until
   * ListsQueries.deleteWithoutMembership runs. Because the join starts from MembershipEntity,
   * selectListsForUser for this user returns nothing from then on.
   */
  public fun deleteAllForUser(userId: String): QueryResult<Long> {
    val result = driver.execute(1_445_709_001,
        """DELETE FROM MembershipEntity WHERE userId = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, userId)
        }
    notifyQueries(1_445_709_001) { emit ->
      emit("MembershipEntity")
    }
    return result
  }

  /**
   * Removes every user's membership of the list, not only the current user's.
   */
  public fun deleteForList(listId: String): QueryResult<Long> {
    val result = driver.execute(817_945_425,
        """DELETE FROM MembershipEntity WHERE listId = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, listId)
        }
    notifyQueries(817_945_425) { emit ->
      emit("MembershipEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-825_432_853, """DELETE FROM MembershipEntity""", 0)
    notifyQueries(-825_432_853) { emit ->
      emit("MembershipEntity")
    }
    return result
  }

  private inner class SelectListsForUserQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Both joined tables are watched, so a write to either re-runs the query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MembershipEntity", "ListEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MembershipEntity", "ListEntity", listener = listener)
    }

    /**
     * The inner JOIN drops memberships whose listId has no ListEntity row. Sorting compares the
     * orderingKey text, so "a10" comes before "a9".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_790_297_946,
        """
        |SELECT ListEntity.id, ListEntity.name, ListEntity.emojiIcon, ListEntity.pictogram, ListEntity.colour, ListEntity.memberCount, MembershipEntity.showOnHome, ListEntity.frozen, ListEntity.ownerName, MembershipEntity.role, MembershipEntity.orderingKey, MembershipEntity.updatedAt
        |FROM MembershipEntity
        |JOIN ListEntity ON ListEntity.id = MembershipEntity.listId
        |WHERE MembershipEntity.userId = ?
        |ORDER BY MembershipEntity.orderingKey ASC
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, userId)
    }

    override fun toString(): String = "Memberships.sq:selectListsForUser"
  }
}
