/*
 * Keeps urgency weights in a local settings table that callers observe, and syncs that table with
 * the server. refresh copies the server's values into the table, and setUrgencyWeights writes
 * locally before contacting the server. Both write through storeLocally on the IO dispatcher. Both
 * turn other exceptions into data errors but rethrow cancellation.
 */
package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.UrgencyWeights
import com.cynoro.client.core.network.datasource.PreferencesNetworkDataSource
import com.cynoro.client.core.network.dto.UpdatePreferencesRequestBody
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Persists urgency weights as two string rows in the settings table, keyed
 * `urgency.balance` and `urgency.lookAheadDays`. Write path: optimistic local
 * write, server update, and restore of the previously read local value on
 * failure.
 *
 * A missing row or a non-numeric stored value reads as the defaults 50/14;
 * this is handled at the parse boundary (`toIntOrNull() ?: default`).
 */
class OfflineFirstPreferencesRepository(
    private val network: PreferencesNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : PreferencesRepository {

    /**
     * Re-runs the full settings query whenever the table changes, then maps the rows to weights.
     */
    override fun observeUrgencyWeights(): Flow<UrgencyWeights> =
        database.settingsQueries.selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows ->
                val byKey = rows.associate { it.key to it.settingValue }
                UrgencyWeights(
                    balance = byKey[BALANCE_KEY]?.toIntOrNull() ?: 50,
                    lookAheadDays = byKey[LOOK_AHEAD_KEY]?.toIntOrNull() ?: 14,
                )
            }
            .distinctUntilChanged()

    override suspend fun refresh(): Result<Unit> = try {
        val prefs = network.getPreferences()
        storeLocally(UrgencyWeights(prefs.urgencyBalance, prefs.urgencyLookAheadDays))
        Result.success(Unit)
    } catch (ce: CancellationException) {
        // Rethrown so the coroutine still cancels; the catch-all below would otherwise turn
        // cancellation into an ordinary failure result.
        throw ce
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun setUrgencyWeights(weights: UrgencyWeights): Result<Unit> {
        // Snapshot of the current local value, restored if the server update fails.
        val previous = withContext(ioDispatcher) { readLocally() }
        // Observers see the new weights at once, before the server answers.
        storeLocally(weights)

        val serverResult = try {
            network.updatePreferences(UpdatePreferencesRequestBody(weights.balance, weights.lookAheadDays))
            Result.success(Unit)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

        // On failure the table is rolled back: with 50/14 stored and 70/7 requested, observers see
        // 70/7 and then 50/14 again. An exception during the rollback write propagates instead of
        // this result.
        if (serverResult.isFailure) {
            storeLocally(previous)
        }
        return serverResult
    }

    /**
     * Blocking and not suspending, so callers must already be on the IO dispatcher.
     */
    private fun readLocally(): UrgencyWeights {
        val balance = database.settingsQueries.selectByKey(BALANCE_KEY)
            .executeAsOneOrNull()?.toIntOrNull() ?: 50
        val lookAhead = database.settingsQueries.selectByKey(LOOK_AHEAD_KEY)
            .executeAsOneOrNull()?.toIntOrNull() ?: 14
        return UrgencyWeights(balance, lookAhead)
    }

    private suspend fun storeLocally(weights: UrgencyWeights) {
        withContext(ioDispatcher) {
            // One transaction, so both rows change together and observers never see a mix of old
            // and new values.
            database.transaction {
                database.settingsQueries.upsert(BALANCE_KEY, weights.balance.toString())
                database.settingsQueries.upsert(LOOK_AHEAD_KEY, weights.lookAheadDays.toString())
            }
        }
    }

    private companion object {
        const val BALANCE_KEY = "urgency.balance"
        const val LOOK_AHEAD_KEY = "urgency.lookAheadDays"
    }
}
