package com.cynoro.client.core.model

/** A member an item is assigned to, with what is needed to show them. */
data class Assignee(
    val userId: UserId,
    val displayName: String?,
    val avatarVersion: Long? = null,
)
