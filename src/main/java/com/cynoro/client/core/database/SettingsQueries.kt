/*
 * Stores settings as pairs of key and text value, with one query for every pair and one for the
 * value of a single key. selectAll uses the library's Query factory, while selectByKey builds
 * SelectByKeyQuery so it can bind the key. Both queries watch SettingEntity, which upsert and both
 * deletes notify after they write.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SettingsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column 0 is key and column 1 is settingValue, matching the SELECT list; both are asserted
   * non-null.
   */
  public fun <T : Any> selectAll(mapper: (key: String, settingValue: String) -> T): Query<T> =
      Query(1_470_725_300, arrayOf("SettingEntity"), driver, "Settings.sq", "selectAll",
      """
  |SELECT SettingEntity.key, SettingEntity.settingValue
  |FROM SettingEntity
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<SettingEntity> = selectAll(::SettingEntity)

  /**
   * The stored value alone; an absent key gives an empty result.
   */
  public fun selectByKey(key: String): Query<String> = SelectByKeyQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * INSERT OR REPLACE lets one call both create and overwrite: a row that clashes on a unique key
   * is replaced, not rejected. Writing "theme" twice leaves the second value.
   */
  public fun upsert(key: String, value_: String): QueryResult<Long> {
    val result = driver.execute(-1_143_640_608,
        """INSERT OR REPLACE INTO SettingEntity (key, settingValue) VALUES (?, ?)""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
          bindString(parameterIndex++, value_)
        }
    notifyQueries(-1_143_640_608) { emit ->
      emit("SettingEntity")
    }
    return result
  }

  public fun deleteByKey(key: String): QueryResult<Long> {
    val result = driver.execute(-1_013_222_004,
        """DELETE FROM SettingEntity WHERE key = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
        }
    notifyQueries(-1_013_222_004) { emit ->
      emit("SettingEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1_466_975_835, """DELETE FROM SettingEntity""", 0)
    notifyQueries(-1_466_975_835) { emit ->
      emit("SettingEntity")
    }
    return result
  }

  private inner class SelectByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registration is per table, not per key, so writing any setting re-runs every live
     * selectByKey query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("SettingEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SettingEntity", listener = listener)
    }

    /**
     * settingValue is the only selected column, which is why the mapper in selectByKey reads index
     * 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(324_055_259,
        """SELECT settingValue FROM SettingEntity WHERE key = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, key)
    }

    override fun toString(): String = "Settings.sq:selectByKey"
  }
}
