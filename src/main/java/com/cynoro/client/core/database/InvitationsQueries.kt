/*
 * Stores and reads invitations to lists, mapping role through roleAdapter and expiresAt through
 * expiresAtAdapter in both directions. selectAll is built with the library's Query factory and
 * watches the InvitationEntity table. Every write here calls notifyQueries for that table, so a
 * live selectAll re-runs after it. inviterName is the one column allowed to be NULL, and the
 * others are read with !!.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

import com.cynoro.client.core.model.Role

import kotlin.time.Instant

public class InvitationsQueries(
  driver: SqlDriver,
  private val InvitationEntityAdapter: InvitationEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index in SELECT order. Index 6 is read without !!, so a NULL inviterName
   * reaches the mapper as null. With no WHERE and no ORDER BY, every stored invitation comes back,
   * in whatever order SQLite returns it.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    listId: String,
    listName: String,
    listEmojiIcon: String,
    email: String,
    role: Role,
    inviterName: String?,
    expiresAt: Instant,
  ) -> T): Query<T> = Query(-778_287_491, arrayOf("InvitationEntity"), driver,
      "Invitations.sq", "selectAll",
      """
  |SELECT InvitationEntity.id, InvitationEntity.listId, InvitationEntity.listName, InvitationEntity.listEmojiIcon, InvitationEntity.email, InvitationEntity.role, InvitationEntity.inviterName, InvitationEntity.expiresAt
  |FROM InvitationEntity
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      InvitationEntityAdapter.roleAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6),
      InvitationEntityAdapter.expiresAtAdapter.decode(cursor.getString(7)!!)
    )
  }

  public fun selectAll(): Query<InvitationEntity> = selectAll { id, listId, listName, listEmojiIcon,
      email, role, inviterName, expiresAt ->
    InvitationEntity(
      id,
      listId,
      listName,
      listEmojiIcon,
      email,
      role,
      inviterName,
      expiresAt
    )
  }

  /**
   * Despite the name, this runs INSERT OR REPLACE, so an invitation that clashes on a unique key
   * overwrites the stored row instead of failing.
   */
  public fun insert(
    id: String,
    listId: String,
    listName: String,
    listEmojiIcon: String,
    email: String,
    role: Role,
    inviterName: String?,
    expiresAt: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(-1_745_302_975,
        """
        |INSERT OR REPLACE INTO InvitationEntity (id, listId, listName, listEmojiIcon, email, role, inviterName, expiresAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, listId)
          bindString(parameterIndex++, listName)
          bindString(parameterIndex++, listEmojiIcon)
          bindString(parameterIndex++, email)
          bindString(parameterIndex++, InvitationEntityAdapter.roleAdapter.encode(role))
          // A null inviterName is bound as SQL NULL, which selectAll reads back as null.
          bindString(parameterIndex++, inviterName)
          bindString(parameterIndex++, InvitationEntityAdapter.expiresAtAdapter.encode(expiresAt))
        }
    notifyQueries(-1_745_302_975) { emit ->
      emit("InvitationEntity")
    }
    return result
  }

  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(768_510_885,
        """DELETE FROM InvitationEntity WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(768_510_885) { emit ->
      emit("InvitationEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(578_978_670, """DELETE FROM InvitationEntity""", 0)
    notifyQueries(578_978_670) { emit ->
      emit("InvitationEntity")
    }
    return result
  }
}
