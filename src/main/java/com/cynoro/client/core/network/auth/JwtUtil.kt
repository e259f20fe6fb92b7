/*
 * Reads claims from a JWT by splitting it on dots, decoding the middle segment from base64url and
 * parsing that JSON as JwtPayload. Callers get the expiry as an Instant, or the subject. Any
 * malformed token gives null.
 */
package com.cynoro.client.core.network.auth

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.Instant
import kotlinx.serialization.json.Json

object JwtUtil {
    /**
     * Ignoring unknown keys lets payloads carry claims other than sub and exp.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Membaca expiry dari claim `exp` (Unix detik). */
    fun expiresAt(accessToken: String): Instant? =
        decodePayload(accessToken)
            ?.expiresAtEpochSeconds
            ?.let(Instant::fromEpochSeconds)

    fun subject(accessToken: String): String? = decodePayload(accessToken)?.subject

    @OptIn(ExperimentalEncodingApi::class)
    private fun decodePayload(accessToken: String): JwtPayload? {
        val segments = accessToken.split(".")
        // A token that does not split into exactly three parts, for example one with only two,
        // yields null.
        if (segments.size != JWT_SEGMENT_COUNT) return null
        // Base64 and JSON errors both raise IllegalArgumentException, so both become null.
        return try {
            val raw = decodeBase64Url(segments[1]).decodeToString()
            json.decodeFromString<JwtPayload>(raw)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun decodeBase64Url(value: String): ByteArray {
        val normalized = value.replace('-', '+').replace('_', '/')
        // Restores padding that was stripped. For example, a 10-character segment has 10 % 4 = 2,
        // so it is padded to 12 characters with two '='.
        val targetLength = if (normalized.length % BASE64_BLOCK_SIZE == 0) {
            normalized.length
        } else {
            normalized.length + (BASE64_BLOCK_SIZE - normalized.length % BASE64_BLOCK_SIZE)
        }
        return Base64.decode(normalized.padEnd(targetLength, '='))
    }
}

internal const val JWT_SEGMENT_COUNT = 3

internal const val BASE64_BLOCK_SIZE = 4
