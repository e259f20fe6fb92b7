package com.cynoro.client.core.network.di

import com.cynoro.client.core.network.auth.DesktopTokenStorage
import com.cynoro.client.core.network.auth.TokenStorage
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * JVM desktop: binds [TokenStorage] to a [DesktopTokenStorage]
 * created with its default constructor.
 *
 * @see DesktopTokenStorage
 */
fun platformNetworkModule(): Module = module {
    // Registered as single, so every consumer shares one token store per Koin container.
    single<TokenStorage> { DesktopTokenStorage() }
}
