package com.cynoro.client.core.database

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.cynoro.client.core.model.DesktopAppDirectories
import java.io.File
import java.util.Properties

/** Creates Cynoro's desktop database driver in the platform application-data directory. */
public class DesktopDatabaseDriverFactory(
    private val databaseDirectory: File = DesktopAppDirectories.current.data,
) : DatabaseDriverFactory {
    override fun createDriver(): SqlDriver {
        databaseDirectory.mkdirs()
        // Must run before the driver opens the file, because opening first creates an empty
        // database and the move is then skipped.
        moveLegacyDatabase()
        val databaseFile = File(databaseDirectory, DATABASE_NAME)
        // Each thread has its own connection: a transaction takes the write lock at its start (and
        // waits for it), as one that reads first fails at once when another thread is writing.
        val properties = Properties().apply { setProperty("transaction_mode", "IMMEDIATE") }
        return JdbcSqliteDriver("jdbc:sqlite:${databaseFile.absolutePath}", properties, CynoroDatabase.Schema)
    }

    private fun moveLegacyDatabase() {
        val legacyDatabase =
            File(File(System.getProperty("user.home"), ".cynoro"), DATABASE_NAME)
        val databaseFile = File(databaseDirectory, DATABASE_NAME)
        // Never overwrites an existing database, and skips when the legacy directory is the data
        // directory.
        if (legacyDatabase.exists() && !databaseFile.exists() && legacyDatabase.parentFile != databaseDirectory) {
            legacyDatabase.renameTo(databaseFile)
        }
    }
}
