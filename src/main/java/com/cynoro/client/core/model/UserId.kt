package com.cynoro.client.core.model

/** Identity of a user. */
@JvmInline
value class UserId(val value: String)
