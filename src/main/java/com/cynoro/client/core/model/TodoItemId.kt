package com.cynoro.client.core.model

/** Strongly-typed item id. */
@JvmInline
value class TodoItemId(val value: String)
