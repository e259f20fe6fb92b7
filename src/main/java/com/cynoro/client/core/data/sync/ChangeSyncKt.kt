@file:JvmName("ChangeSyncKt")

package com.cynoro.client.core.data.sync

/**
 * The refusal codes that come from free-tier limits: a premium gate, or a change to a
 * frozen list.
 */
internal val FREE_TIER_CODES = setOf("PREMIUM_REQUIRED", "LIST_FROZEN")
