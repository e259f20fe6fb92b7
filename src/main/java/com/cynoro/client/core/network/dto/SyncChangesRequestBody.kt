/*
 * Serializable request body that carries a list of change entries for one sync call.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SyncChangesRequestBody(val changes: List<ChangeRequestBody>) {
    companion object {
        const val MAX_CHANGES = 100
    }
}
