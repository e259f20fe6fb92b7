/*
 * Single suspending call that retrieves the version response body from the network.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.VersionResponseBody

interface VersionNetworkDataSource {
    suspend fun getVersion(): VersionResponseBody
}
