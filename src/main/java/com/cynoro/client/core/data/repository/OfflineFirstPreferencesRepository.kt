package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.data.sync.LocalWrites
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.SettingEntity
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.UrgencyWeights
import com.cynoro.client.core.network.datasource.PreferencesNetworkDataSource
import com.cynoro.client.core.network.dto.PreferencesResponseBody
import com.cynoro.client.core.network.dto.UpdatePreferencesRequestBody
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class OfflineFirstPreferencesRepository(
    private val network: PreferencesNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val writes: LocalWrites,
) : PreferencesRepository {

    override fun observeUrgencyWeights(): Flow<UrgencyWeights> =
        database.settingsQueries.selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.toUrgencyWeights() }
            .distinctUntilChanged()

    override fun observeDefaultReminderOffset(): Flow<ReminderOffset> =
        database.settingsQueries.selectByKey("reminder.defaultOffset")
            .asFlow()
            .mapToOneOrNull(ioDispatcher)
            .map { value -> reminderOffsetFrom(value) }
            .distinctUntilChanged()

    override fun observeTourSeen(): Flow<Boolean> =
        database.settingsQueries.selectByKey(TOUR_SEEN_KEY)
            .asFlow()
            .mapToOneOrNull(ioDispatcher)
            .map { value -> value == "true" || value == TOUR_UNSENT }
            .distinctUntilChanged()

    override suspend fun markTourSeen() {
        // The local mark (and the "unsent" flag) is the source of truth: set it
        // first so the observed flow flips to seen immediately, then report it
        // to the backend best-effort. A failed report stays flagged and is
        // retried on the next refresh.
        write { storeTourSeen(TOUR_UNSENT) }
        sendTourSeen()
    }

    private suspend fun sendTourSeen() {
        val unsent = withContext(ioDispatcher) {
            database.settingsQueries.selectByKey(TOUR_SEEN_KEY).executeAsOneOrNull() == TOUR_UNSENT
        }
        // Only a mark still flagged "unsent" is reported, so refresh calls this cheaply and
        // retries failed reports.
        if (!unsent) return
        val result = try {
            Result.success(network.updatePreferences(UpdatePreferencesRequestBody(tourSeen = true)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }
        // On failure the key stays "unsent" and the error is dropped; the next refresh tries
        // again.
        result.onSuccess {
            write { storeTourSeen("true") }
        }
    }

    private suspend fun storeTourSeen(value: String) = withContext(ioDispatcher) {
        database.settingsQueries.upsert(TOUR_SEEN_KEY, value)
    }

    override suspend fun refresh(): Result<Unit> {
        try {
            sendTourSeen()
            // Store the server's values only if no local write touched the
            // preferences since the mark; otherwise fetch again, up to three
            // attempts.
            repeat(LocalWrites.ATTEMPTS) {
                // The mark is taken before the fetch, so a local write made while the request is
                // in flight also counts as touching.
                val mark = writes.mark()
                val stored = network.getPreferences()
                // A null result means a local write landed after the mark, so the fetched values
                // are dropped and the loop fetches again.
                if (writes.unlessTouchedSince(mark, "preferences") { store(stored) } != null) {
                    return Result.success(Unit)
                }
            }
            // If all three attempts were overtaken by local writes, nothing from the server is
            // stored, yet refresh still reports success.
            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.failure(e.toDataError())
        }
    }

    internal suspend fun store(stored: PreferencesResponseBody) {
        storeLocally(
            UrgencyWeights(balance = stored.urgencyBalance, lookAheadDays = stored.urgencyLookAheadDays),
        )
        storeDefaultReminderOffset(stored.defaultReminderOffset)
        // "unsent" is an in-app mark the backend hasn't received yet: keep it
        // rather than overwrite it with the server's value.
        if (withContext(ioDispatcher) { database.settingsQueries.selectByKey(TOUR_SEEN_KEY).executeAsOneOrNull() } != TOUR_UNSENT) {
            storeTourSeen(stored.tourSeen.toString())
        }
    }

    override suspend fun setDefaultReminderOffset(offset: ReminderOffset): Result<Unit> {
        val previous = withContext(ioDispatcher) {
            database.defaultReminderOffset()
        }
        write { storeDefaultReminderOffset(offset) }
        val result = try {
            network.updatePreferences(UpdatePreferencesRequestBody(defaultReminderOffset = offset))
            // Stored again once the server has the update, over anything a refresh fetched while
            // the update was in flight.
            write { storeDefaultReminderOffset(offset) }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }
        // On failure the local value goes back to what was read before the optimistic write.
        return result.onFailure {
            write { storeDefaultReminderOffset(previous) }
        }
    }

    private suspend fun storeDefaultReminderOffset(offset: ReminderOffset) = withContext(ioDispatcher) {
        // The offset is stored by its enum name.
        database.settingsQueries.upsert("reminder.defaultOffset", offset.name)
    }

    override suspend fun setUrgencyWeights(weights: UrgencyWeights): Result<Unit> {
        val previous = withContext(ioDispatcher) { readLocally() }
        write { storeLocally(weights) }
        val result = try {
            network.updatePreferences(
                UpdatePreferencesRequestBody(
                    urgencyBalance = weights.balance,
                    urgencyLookAheadDays = weights.lookAheadDays,
                ),
            )
            // Stored again once the server has the update, over anything a refresh fetched while
            // the update was in flight.
            write { storeLocally(weights) }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }
        return result.onFailure {
            write { storeLocally(previous) }
        }
    }

    private fun readLocally(): UrgencyWeights {
        // A missing or non-integer value falls back to the default. This is not a suspend function,
        // so callers must already be on ioDispatcher.
        val balance = database.settingsQueries.selectByKey(BALANCE_KEY).executeAsOneOrNull()?.toIntOrNull() ?: UrgencyWeights.DEFAULT_BALANCE
        val lookAheadDays = database.settingsQueries.selectByKey(LOOK_AHEAD_KEY).executeAsOneOrNull()?.toIntOrNull() ?: UrgencyWeights.DEFAULT_LOOK_AHEAD_DAYS
        return UrgencyWeights(balance = balance, lookAheadDays = lookAheadDays)
    }

    private suspend fun storeLocally(weights: UrgencyWeights) = withContext(ioDispatcher) {
        // One transaction, so the selectAll observer sees both keys change together rather than a
        // half-written pair.
        database.transaction {
            database.settingsQueries.upsert(BALANCE_KEY, weights.balance.toString())
            database.settingsQueries.upsert(LOOK_AHEAD_KEY, weights.lookAheadDays.toString())
        }
    }

    private suspend fun write(block: suspend () -> Unit) {
        writes.write(PreferencesWriteBlock(block))
    }

    /** The stored urgency weights; missing or non-integer values fall back as in [readLocally]. */
    private fun List<SettingEntity>.toUrgencyWeights(): UrgencyWeights {
        val byKey = associate { it.key to it.settingValue }
        return UrgencyWeights(
            balance = byKey[BALANCE_KEY]?.toIntOrNull() ?: UrgencyWeights.DEFAULT_BALANCE,
            lookAheadDays = byKey[LOOK_AHEAD_KEY]?.toIntOrNull() ?: UrgencyWeights.DEFAULT_LOOK_AHEAD_DAYS,
        )
    }

    private companion object {
        const val BALANCE_KEY = "urgency.balance"
        const val LOOK_AHEAD_KEY = "urgency.lookAheadDays"
        const val TOUR_SEEN_KEY = "tour.seen"
        // Sentinel: an in-app mark that has not been reported to the backend yet.
        const val TOUR_UNSENT = "unsent"
    }
}
