/*
 * Declares suspend calls for a list's members, each scoped by listId and, for a single member, by
 * userId as well.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.ChangeMemberRoleRequestBody
import com.cynoro.client.core.network.dto.MemberResponseBody

interface MemberNetworkDataSource {
    suspend fun getMembers(listId: String): List<MemberResponseBody>
    /**
     * A role change sends a typed body and returns the updated member record, while removeMember
     * returns nothing.
     */
    suspend fun changeMemberRole(
        listId: String,
        userId: String,
        body: ChangeMemberRoleRequestBody,
    ): MemberResponseBody

    suspend fun removeMember(listId: String, userId: String)
}
