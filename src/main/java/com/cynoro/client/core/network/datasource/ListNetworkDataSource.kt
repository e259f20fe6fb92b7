/*
 * Declares suspend calls for lists: fetching all of them, creating and updating with typed request
 * bodies, deleting, and leaving.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.CreateListRequestBody
import com.cynoro.client.core.network.dto.ListResponseBody
import com.cynoro.client.core.network.dto.UpdateListRequestBody

interface ListNetworkDataSource {
    suspend fun getLists(): List<ListResponseBody>
    suspend fun createList(body: CreateListRequestBody): ListResponseBody
    suspend fun updateList(listId: String, body: UpdateListRequestBody): ListResponseBody
    suspend fun deleteList(listId: String)
    /**
     * Leaving names both the list and a userId, while deleteList takes only the list.
     */
    suspend fun leaveList(listId: String, userId: String)
}
