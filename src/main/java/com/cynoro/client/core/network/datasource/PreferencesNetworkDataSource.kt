/*
 * Declares reading and updating preferences; both calls answer with a full
 * PreferencesResponseBody, so callers also get a body back after an update.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.PreferencesResponseBody
import com.cynoro.client.core.network.dto.UpdatePreferencesRequestBody

interface PreferencesNetworkDataSource {
    suspend fun getPreferences(): PreferencesResponseBody
    suspend fun updatePreferences(
        body: UpdatePreferencesRequestBody,
    ): PreferencesResponseBody
}
