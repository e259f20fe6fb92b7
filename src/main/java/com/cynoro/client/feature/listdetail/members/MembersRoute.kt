/*
 * Serializable typed navigation route that identifies one list by its ID.
 */
package com.cynoro.client.feature.listdetail.members

import kotlinx.serialization.Serializable

@Serializable
data class MembersRoute(val listId: String)
