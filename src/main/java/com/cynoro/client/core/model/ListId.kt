/*
 * Typed wrapper over a list's string id, so list ids cannot be passed where other strings are
 * expected.
 */
package com.cynoro.client.core.model

@JvmInline
value class ListId(val value: String)
