package com.cynoro.client.core.database

import app.cash.sqldelight.db.SqlDriver

/** Creates the platform SQLDelight driver for Cynoro's local SQLite database. */
public interface DatabaseDriverFactory {
    /** Creates a database driver with the generated Cynoro schema applied. */
    public fun createDriver(): SqlDriver
}

/**
 * Renaming this leaves databases stored under the old name unopened.
 */
internal const val DATABASE_NAME = "cynoro.db"
