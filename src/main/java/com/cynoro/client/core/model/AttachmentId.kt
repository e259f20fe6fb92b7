/*
 * Type-safe wrapper for an attachment's string identifier.
 */
package com.cynoro.client.core.model

@JvmInline
value class AttachmentId(val value: String)
