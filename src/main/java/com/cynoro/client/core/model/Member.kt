/*
 * Describes one list member by user id, name, email and role; avatarVersion is optional and
 * defaults to null.
 */
package com.cynoro.client.core.model

data class Member(
    val userId: UserId,
    val displayName: String,
    val email: String,
    val role: Role,
    val avatarVersion: Long? = null
)
