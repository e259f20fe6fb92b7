/*
 * Runs SQL against the NotifiedEventEntity table, which holds string keys. selectAllNotifiedKeys
 * returns an observable Query registered under that table name. Each write runs through the driver
 * and then calls notifyQueries, emitting the same table name so that listeners on such queries
 * re-run. Writes hand back the driver's result instead of reading rows back.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class NotificationsQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Column 0 is key; the non-null assertion throws if a row holds null.
     */
    public fun selectAllNotifiedKeys(): Query<String> = Query(-1531883523,
            arrayOf("NotifiedEventEntity"), driver, "Notifications.sq", "selectAllNotifiedKeys", """
    |SELECT key
    |FROM NotifiedEventEntity
    """.trimMargin(), { cursor ->
      cursor.getString(0)!!
    }
    )

    /**
     * OR IGNORE makes a conflicting insert a no-op instead of an error.
     */
    public fun insertNotifiedKey(key: String): QueryResult<Long> {
        val result: QueryResult<Long> = driver.execute(-2117340198, """
    |INSERT OR IGNORE INTO NotifiedEventEntity (key)
    |VALUES (?)
    """.trimMargin(), 1) {
            var parameterIndex = 0
            bindString(parameterIndex++, key)
        }
        notifyQueries(-2117340198) { emit ->
            emit("NotifiedEventEntity")
        }
        return result
    }

    public fun deleteNotifiedKey(key: String): QueryResult<Long> {
        val result: QueryResult<Long> = driver.execute(-185121368, """
    |DELETE FROM NotifiedEventEntity
    |WHERE key = ?
    """.trimMargin(), 1) {
            var parameterIndex = 0
            bindString(parameterIndex++, key)
        }
        notifyQueries(-185121368) { emit ->
            emit("NotifiedEventEntity")
        }
        return result
    }

    public fun deleteAllNotified(): QueryResult<Long> {
        val result: QueryResult<Long> = driver.execute(-525220262,
            """DELETE FROM NotifiedEventEntity""", 0)
        notifyQueries(-525220262) { emit ->
            emit("NotifiedEventEntity")
        }
        return result
    }
}
