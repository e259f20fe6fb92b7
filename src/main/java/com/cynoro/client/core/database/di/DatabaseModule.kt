package com.cynoro.client.core.database.di

import app.cash.sqldelight.db.SqlDriver
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.createCynoroDatabase
import com.cynoro.client.core.database.DatabaseDriverFactory
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * Koin module providing the shared database layer.
 *
 * Dependencies provided:
 *   - [platformDatabaseModule] provides: DatabaseDriverFactory (platform-specific)
 *   - [SqlDriver] singleton: requires a platform provider of DatabaseDriverFactory
 *   - [CynoroDatabase] singleton: depends on [SqlDriver]
 */
val databaseModule = module {

    // Without this include, resolving SqlDriver fails at runtime unless another module registers a
    // DatabaseDriverFactory.
    includes(platformDatabaseModule())

    // Driver — requires DatabaseDriverFactory registered in the platform module.
    // Closed when the definition is released.
    single<SqlDriver> {
        get<DatabaseDriverFactory>().createDriver()
    }.onClose { it?.close() }

    // Database — built from the registered SqlDriver.
    single<CynoroDatabase> {
        // get() resolves the SqlDriver singleton above, so the database and the onClose hook share
        // one driver instance.
        createCynoroDatabase(get())
    }
}
