/*
 * Registers the network layer in Koin as lazily created singletons and routes each data source to
 * one of two HTTP clients. The dependency chain runs from the authenticated client to
 * TokenManager, then to the auth data source, and ends at the public client. Keeping auth calls on
 * the public client is what lets TokenManager feed the authenticated client without a circular
 * lookup. Both clients share one ServerClock and are closed when Koin closes.
 */
package com.cynoro.client.core.network.di

import com.cynoro.client.core.network.NetworkConfig
import com.cynoro.client.core.network.ServerClock
import com.cynoro.client.core.network.createAuthenticatedHttpClient
import com.cynoro.client.core.network.createPublicHttpClient
import com.cynoro.client.core.network.auth.TokenManager
import com.cynoro.client.core.network.auth.TokenStorage
import com.cynoro.client.core.network.datasource.AttachmentNetworkDataSource
import com.cynoro.client.core.network.datasource.AuthNetworkDataSource
import com.cynoro.client.core.network.datasource.InviteNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorAttachmentNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorAuthNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorInviteNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorListNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorMemberNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorPreferencesNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorProfileNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorSubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorSyncNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorTodoItemNetworkDataSource
import com.cynoro.client.core.network.datasource.ListNetworkDataSource
import com.cynoro.client.core.network.datasource.MemberNetworkDataSource
import com.cynoro.client.core.network.datasource.PreferencesNetworkDataSource
import com.cynoro.client.core.network.datasource.ProfileNetworkDataSource
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.SyncNetworkDataSource
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import io.ktor.client.HttpClient
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * Both clients are bound as HttpClient, so each lookup must pass one of these qualifiers to pick
 * the intended instance.
 */
private val PublicHttpClient = named("publicHttpClient")
private val AuthenticatedHttpClient = named("authenticatedHttpClient")

/**
 * Koin module for the Network layer.
 *
 * Provides: NetworkConfig · ServerClock · HttpClient (public + authenticated)
 *           · AuthNetworkDataSource · TokenManager
 *           · ListNetworkDataSource · MemberNetworkDataSource · TodoItemNetworkDataSource
 *           · SubitemNetworkDataSource · AttachmentNetworkDataSource
 *           · PreferencesNetworkDataSource · SyncNetworkDataSource
 *           · ProfileNetworkDataSource · InviteNetworkDataSource
 *
 * @param config network configuration, registered as a singleton
 */
fun networkModule(config: NetworkConfig): Module = module {
    // The platform module's bindings join this graph, so lookups below such as the engine can be
    // satisfied from it.
    includes(platformNetworkModule())

    // Registers the caller's config so the get() calls in the client factories receive this exact
    // instance.
    single { config }
    // A single ServerClock is handed to both clients, so whatever time state it keeps is shared
    // between them.
    single { ServerClock() }

    single<HttpClient>(PublicHttpClient) {
        // The engine is looked up with getOrNull, so null is passed when no engine binding exists
        // instead of resolution failing.
        createPublicHttpClient(
            config = get(),
            engine = getOrNull(),
            serverClock = get(),
        )
    }.onClose { it?.close() }

    // Declaring this before TokenManager is fine because Koin builds singletons on first get, not
    // in declaration order.
    single<HttpClient>(AuthenticatedHttpClient) {
        createAuthenticatedHttpClient(
            config = get(),
            tokenManager = get(),
            engine = getOrNull(),
            serverClock = get(),
        )
    }.onClose { it?.close() }

    single<AuthNetworkDataSource> {
        // Uses the public client: putting auth calls on the authenticated client would make
        // TokenManager depend on itself through that client.
        KtorAuthNetworkDataSource(get<HttpClient>(PublicHttpClient))
    }

    single<TokenManager> {
        TokenManager(
            tokenStorage = get<TokenStorage>(),
            authDataSource = get<AuthNetworkDataSource>(),
        )
    }

    single<ListNetworkDataSource> {
        // This data source and every one after it share the single authenticated client, and with
        // it one TokenManager.
        KtorListNetworkDataSource(get<HttpClient>(AuthenticatedHttpClient))
    }

    single<MemberNetworkDataSource> {
        KtorMemberNetworkDataSource(get<HttpClient>(AuthenticatedHttpClient))
    }

    single<TodoItemNetworkDataSource> {
        KtorTodoItemNetworkDataSource(get<HttpClient>(AuthenticatedHttpClient))
    }

    single<SubitemNetworkDataSource> {
        KtorSubitemNetworkDataSource(get<HttpClient>(AuthenticatedHttpClient))
    }

    single<AttachmentNetworkDataSource> {
        KtorAttachmentNetworkDataSource(get<HttpClient>(AuthenticatedHttpClient))
    }

    single<PreferencesNetworkDataSource> {
        KtorPreferencesNetworkDataSource(get<HttpClient>(AuthenticatedHttpClient))
    }

    single<SyncNetworkDataSource> {
        KtorSyncNetworkDataSource(get<HttpClient>(AuthenticatedHttpClient))
    }

    single<ProfileNetworkDataSource> {
        KtorProfileNetworkDataSource(get<HttpClient>(AuthenticatedHttpClient))
    }

    single<InviteNetworkDataSource> {
        KtorInviteNetworkDataSource(get<HttpClient>(AuthenticatedHttpClient))
    }
}
