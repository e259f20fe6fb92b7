/*
 * Data record whose equals and copy cover all four fields; avatarVersion may be null.
 */
package com.cynoro.client.core.model

data class Profile(
    val userId: UserId,
    val email: String,
    val displayName: String,
    val avatarVersion: Long?,
)
