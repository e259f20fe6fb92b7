/*
 * Gives subitem ids their own type, usually stored as the bare String at runtime.
 */
package com.cynoro.client.core.model

@JvmInline value class SubitemId(val value: String)
