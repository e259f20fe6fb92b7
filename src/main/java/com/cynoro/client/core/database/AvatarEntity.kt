/*
 * Stores one user's avatar bytes and version; data-class equality compares image by reference.
 */
package com.cynoro.client.core.database

public data class AvatarEntity(
  public val userId: String,
  public val version: Long,
  public val image: ByteArray,
)
