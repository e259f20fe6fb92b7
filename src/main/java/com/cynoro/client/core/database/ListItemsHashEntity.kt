/*
 * Holds one stored hash string per list id, with no adapted columns.
 */
package com.cynoro.client.core.database

public data class ListItemsHashEntity(
  public val listId: String,
  public val hash: String,
)
