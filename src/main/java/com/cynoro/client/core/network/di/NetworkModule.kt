/*
 * Builds the Koin module that wires the app's network layer from a single NetworkConfig. Two named
 * Ktor HttpClient singletons share one ServerClock and one UpdateRequiredSignal. The public client
 * serves the auth and version data sources. The authenticated client serves every other data
 * source and needs a TokenManager. TokenManager is itself built from the auth data source, so
 * resolving the authenticated client walks from the authenticated client to TokenManager, then to
 * the auth data source, then to the public client, with no loop. Definitions are resolved lazily
 * on first get, so their order inside the block does not matter.
 */
package com.cynoro.client.core.network.di

import com.cynoro.client.core.network.NetworkConfig
import com.cynoro.client.core.network.ServerClock
import com.cynoro.client.core.network.UpdateRequiredSignal
import com.cynoro.client.core.network.auth.TokenManager
import com.cynoro.client.core.network.auth.TokenStorage
import com.cynoro.client.core.network.createAuthenticatedHttpClient
import com.cynoro.client.core.network.createPublicHttpClient
import com.cynoro.client.core.network.datasource.AttachmentNetworkDataSource
import com.cynoro.client.core.network.datasource.AuthNetworkDataSource
import com.cynoro.client.core.network.datasource.BillingNetworkDataSource
import com.cynoro.client.core.network.datasource.InviteNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorAttachmentNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorAuthNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorBillingNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorInviteNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorListNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorLiveSignalsNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorMemberNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorPreferencesNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorProfileNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorStorageNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorSubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorSyncNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorTodoItemNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorVersionNetworkDataSource
import com.cynoro.client.core.network.datasource.ListNetworkDataSource
import com.cynoro.client.core.network.datasource.LiveSignalsNetworkDataSource
import com.cynoro.client.core.network.datasource.MemberNetworkDataSource
import com.cynoro.client.core.network.datasource.PreferencesNetworkDataSource
import com.cynoro.client.core.network.datasource.ProfileNetworkDataSource
import com.cynoro.client.core.network.datasource.StorageNetworkDataSource
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.SyncNetworkDataSource
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.core.network.datasource.VersionNetworkDataSource

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * Both clients are registered under the same type, HttpClient, so these qualifiers are what lets
 * get choose one. An unqualified get<HttpClient>() matches neither.
 */
private val PublicHttpClient = named("publicHttpClient")
private val AuthenticatedHttpClient = named("authenticatedHttpClient")

/**
 * config is captured by the module lambda and returned unchanged as the NetworkConfig singleton,
 * so every consumer sees the exact instance the caller passed in.
 */
fun networkModule(config: NetworkConfig): Module =
    module {
        // Loaded together with this module. The clients request HttpClientEngine through
        // getOrNull, so resolution still succeeds when no engine definition exists, and null is
        // passed on in that case.
        includes(platformNetworkModule())

        single<NetworkConfig> { config }

        // ServerClock and UpdateRequiredSignal are singletons, so both clients below receive the
        // same object rather than one each.
        single<ServerClock> { ServerClock() }

        single<UpdateRequiredSignal> { UpdateRequiredSignal() }

        // Client without auth, used by the auth and version data sources.
        single<HttpClient>(PublicHttpClient) {
            // Takes no TokenManager. This keeps the public client outside the token chain, so the
            // auth data source can sit beneath TokenManager without creating a cycle.
            createPublicHttpClient(
                config = get<NetworkConfig>(),
                engine = getOrNull<HttpClientEngine>(),
                serverClock = get<ServerClock>(),
                updateRequired = get<UpdateRequiredSignal>()
            )
        } onClose { it?.close() }

        // Client that attaches tokens from the TokenManager.
        single<HttpClient>(AuthenticatedHttpClient) {
            // Like the public client, this one is closed through onClose when Koin unloads the
            // module or stops. The value handed to that lambda is nullable, hence the safe call.
            createAuthenticatedHttpClient(
                config = get<NetworkConfig>(),
                tokenManager = get<TokenManager>(),
                engine = getOrNull<HttpClientEngine>(),
                serverClock = get<ServerClock>(),
                updateRequired = get<UpdateRequiredSignal>()
            )
        } onClose { it?.close() }

        // Uses the public client. Switching it to the authenticated client would make TokenManager
        // depend, through that client, on itself.
        single<AuthNetworkDataSource> {
            KtorAuthNetworkDataSource(get(PublicHttpClient))
        }

        single<VersionNetworkDataSource> {
            KtorVersionNetworkDataSource(get(PublicHttpClient))
        }

        // TokenStorage has no definition in this module, so this get fails at resolution time
        // unless another loaded module provides it.
        single<TokenManager> {
            TokenManager(
                storage = get<TokenStorage>(),
                authDataSource = get<AuthNetworkDataSource>()
            )
        }

        // From here down, each data source receives the authenticated client. Creating any of them
        // therefore also creates TokenManager, the auth data source and the public client if they
        // do not exist yet.
        single<ListNetworkDataSource> {
            KtorListNetworkDataSource(get(AuthenticatedHttpClient))
        }

        single<MemberNetworkDataSource> {
            KtorMemberNetworkDataSource(get(AuthenticatedHttpClient))
        }

        single<TodoItemNetworkDataSource> {
            KtorTodoItemNetworkDataSource(get(AuthenticatedHttpClient))
        }

        single<SubitemNetworkDataSource> {
            KtorSubitemNetworkDataSource(get(AuthenticatedHttpClient))
        }

        single<AttachmentNetworkDataSource> {
            KtorAttachmentNetworkDataSource(get(AuthenticatedHttpClient))
        }

        single<PreferencesNetworkDataSource> {
            KtorPreferencesNetworkDataSource(get(AuthenticatedHttpClient))
        }

        single<StorageNetworkDataSource> {
            KtorStorageNetworkDataSource(get(AuthenticatedHttpClient))
        }

        single<BillingNetworkDataSource> {
            KtorBillingNetworkDataSource(get(AuthenticatedHttpClient))
        }

        single<SyncNetworkDataSource> {
            KtorSyncNetworkDataSource(get(AuthenticatedHttpClient))
        }

        single<ProfileNetworkDataSource> {
            KtorProfileNetworkDataSource(get(AuthenticatedHttpClient))
        }

        single<InviteNetworkDataSource> {
            KtorInviteNetworkDataSource(get(AuthenticatedHttpClient))
        }

        // Last in the list, but like every single here it is constructed only when first
        // requested, not when the module loads.
        single<LiveSignalsNetworkDataSource> {
            KtorLiveSignalsNetworkDataSource(get(AuthenticatedHttpClient))
        }
    }
