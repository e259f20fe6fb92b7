/*
 * Keeps a premium-status snapshot as JSON in the settings table under one key and exposes it as a
 * flow that re-reads whenever that row changes. The refresh and startTrial methods fetch status
 * from the network and write it through store, so observers pick up the new value from the
 * database rather than from the call's result. Checkout and portal links go straight to the
 * network without caching. Each network method returns failures as Result.failure carrying a data
 * error.
 */
package com.cynoro.client.core.data.premium

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.PremiumPlan
import com.cynoro.client.core.model.PremiumStatus
import com.cynoro.client.core.network.datasource.BillingNetworkDataSource
import com.cynoro.client.core.network.datasource.ProfileNetworkDataSource
import com.cynoro.client.core.network.dto.PremiumStatusBody

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/** Premium status fetched from the network; the snapshot is cached in the local settings table. */
class CachedPremiumRepository(
    private val profileNetwork: ProfileNetworkDataSource,
    private val billingNetwork: BillingNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : PremiumRepository {
    /**
     * ignoreUnknownKeys lets a payload with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun observeStatus(): Flow<PremiumStatus?> =
        database.settingsQueries.selectByKey(KEY)
            .asFlow()
            .mapToOneOrNull(ioDispatcher)
            .map { stored ->
                stored?.let { runCatching { json.decodeFromString(PremiumStatusBody.serializer(), it) }.getOrNull() }
                    ?.toModel()
            }

    // Cancellation is rethrown; other exceptions become data errors.
    override suspend fun refresh(): Result<Unit> = try {
        // If the profile has no premium field, nothing is written and the previous snapshot stays;
        // the call still succeeds.
        profileNetwork.getMe().premium?.let { store(it) }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun startTrial(): Result<Unit> = try {
        // The trial response is cached at once, so observers see the new status without a separate
        // refresh.
        store(billingNetwork.startTrial())
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun checkoutLink(plan: PremiumPlan): Result<String> = try {
        // Links are never cached; each call goes to the network.
        Result.success(billingNetwork.checkout(plan).url)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun portalLink(): Result<String> = try {
        Result.success(billingNetwork.portal().url)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    private suspend fun store(status: PremiumStatusBody) =
        withContext(ioDispatcher) {
            database.settingsQueries.upsert(KEY, json.encodeToString(PremiumStatusBody.serializer(), status))
        }

    private fun PremiumStatusBody.toModel() = PremiumStatus(
        kind = kind,
        plan = plan,
        until = until,
        endsAtPeriodEnd = endsAtPeriodEnd,
        trialAvailable = trialAvailable,
        billingAvailable = billingAvailable,
        sandbox = sandbox,
    )

    private companion object {
        // observeStatus reads and store writes this one key.
        const val KEY = "premium.status"
    }
}
