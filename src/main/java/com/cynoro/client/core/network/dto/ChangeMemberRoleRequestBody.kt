/*
 * Wraps a single Role in a kotlinx-serializable body whose only field is named role.
 */
package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Role
import kotlinx.serialization.Serializable

@Serializable
data class ChangeMemberRoleRequestBody(val role: Role)
