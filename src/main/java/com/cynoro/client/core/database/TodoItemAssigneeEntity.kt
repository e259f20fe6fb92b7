package com.cynoro.client.core.database

public data class TodoItemAssigneeEntity(
  public val todoItemId: String,
  public val userId: String,
  public val displayName: String?,
  public val avatarVersion: Long?,
)
