package com.cynoro.client.core.database.di

import com.cynoro.client.core.database.DatabaseDriverFactory
import com.cynoro.client.core.database.DesktopDatabaseDriverFactory
import org.koin.core.module.Module
import org.koin.dsl.module

/** Desktop platform: provides [DesktopDatabaseDriverFactory] to the database module. */
fun platformDatabaseModule(): Module = module {
    // Bound as DatabaseDriverFactory, not the desktop type, so get<DatabaseDriverFactory>() in
    // databaseModule finds it.
    single<DatabaseDriverFactory> { DesktopDatabaseDriverFactory() }
}
