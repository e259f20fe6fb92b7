package com.cynoro.client.core.data.sync

import kotlinx.serialization.Serializable

/** An assignee reference: the user and their display name. */
@Serializable
data class AssigneeRef(val userId: String, val displayName: String? = null)
