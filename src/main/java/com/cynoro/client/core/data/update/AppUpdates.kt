package com.cynoro.client.core.data.update

import com.cynoro.client.core.model.AppVersion
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface AppUpdates {
    /**
     * A StateFlow always holds a value, so this can be read before check() has run.
     */
    val state: StateFlow<AppUpdateState>

    /** Versions for which an update banner should be shown. */
    fun observeBanner(): Flow<AppVersion?>

    /** Checks for updates and refreshes [state]. */
    suspend fun check()

    /** Dismisses the banner for [version]. */
    suspend fun dismissBanner(version: AppVersion)
}
