/*
 * Serializable response whose fields fall back to null and false when absent.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RestorePreviewResponseBody(
    val takesBack: TakenBackInstanceBody? = null,
    val changed: Boolean = false,
)
