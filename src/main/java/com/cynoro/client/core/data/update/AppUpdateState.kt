package com.cynoro.client.core.data.update

import com.cynoro.client.core.model.AppVersion

/**
 * Companion-app update state.
 *
 * - [updateRequired]: whether an update is required, with [minVersion] as the
 *   minimum supported version.
 * - [newerVersion]: [latest] when it is strictly newer than the installed
 *   version, otherwise null.
 */
data class AppUpdateState(
    val current: AppVersion = AppVersion.current,
    val updateRequired: Boolean = false,
    val minVersion: AppVersion? = null,
    val latest: AppVersion? = null,
    val downloadUrl: String,
) {
    /**
     * Recomputed on every read, so a copy() with a different current stays consistent; an equal or
     * older latest gives null.
     */
    val newerVersion: AppVersion?
        get() = latest?.takeIf { it > current }
}
