package com.cynoro.client.core.data.update

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.AppVersion
import com.cynoro.client.core.network.UpdateRequiredSignal
import com.cynoro.client.core.network.datasource.VersionNetworkDataSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Single source of truth for the "update available" signal: combines the last known version
 * snapshot with [UpdateRequiredSignal] and owns the banner-dismissal read/write.
 *
 * [known] is seeded with [initial], so the blocking gate and the banner are correct before any
 * network check runs. Whenever the signal reports that an update is required, a [check] is
 * launched in the application scope. Database access runs on [ioDispatcher].
 */
class DefaultAppUpdates(
    private val network: VersionNetworkDataSource,
    private val signal: UpdateRequiredSignal,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    applicationScope: CoroutineScope,
    initial: AppUpdateState,
) : AppUpdates {
    private val current = initial.current
    private val known = MutableStateFlow(initial)

    /**
     * With no known minimum, only the signal decides whether an update is required.
     */
    override val state: StateFlow<AppUpdateState> = combine(known, signal.updateRequired) { snapshot, signaled ->
        snapshot.copy(
            updateRequired = signaled || (snapshot.minVersion != null && current < snapshot.minVersion),
        )
    }.stateIn(applicationScope, SharingStarted.Eagerly, known.value)

    init {
        // Each true emission runs one check in turn.
        applicationScope.launch { signal.updateRequired.filter { it }.collect { check() } }
    }

    override fun observeBanner(): Flow<AppVersion?> {
        // With no stored row this emits null, so nothing counts as dismissed.
        val dismissed = database.settingsQueries.selectByKey(DISMISSED_VERSION)
            .asFlow()
            .mapToOneOrNull(ioDispatcher)
            .map { it?.let(AppVersion::parse) }
        return combine(state, dismissed) { snapshot, dismissedVersion ->
            snapshot.newerVersion.takeUnless {
                // The banner stays hidden while an update is required, so the blocking gate shows
                // alone. It also stays hidden when the user dismissed this exact version, so a
                // later release shows it again.
                snapshot.updateRequired || it == dismissedVersion
            }
        }
    }

    override suspend fun check() {
        val version = try {
            network.getVersion()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed check is non-fatal: keep the last known state.
            e.toDataError()
            return
        }
        val min = AppVersion.parse(version.minVersion)
        known.value = known.value.copy(
            minVersion = min,
            latest = version.latestVersion?.let(AppVersion::parse),
            downloadUrl = version.downloadUrl,
        )
        // Clear the signal only when a known minimum is met. Otherwise it stays set, and the
        // combined state keeps reporting an update as required even if the server minimum is
        // absent.
        if (min != null && current >= min) signal.clear()
    }

    override suspend fun dismissBanner(version: AppVersion) {
        withContext(ioDispatcher) {
            database.settingsQueries.upsert(DISMISSED_VERSION, version.toString())
        }
    }

    private companion object {
        const val DISMISSED_VERSION = "device.update.dismissedVersion"
    }
}
