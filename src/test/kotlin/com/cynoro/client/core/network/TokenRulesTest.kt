/*
 * Checks how JwtUtil reads claims and when TokenManager decides to refresh an access token. The
 * tokens are built by hand, with the payload encoded as unpadded base64url.
 */
package com.cynoro.client.core.network

import com.cynoro.client.core.network.auth.AuthTokens
import com.cynoro.client.core.network.auth.JwtUtil
import kotlinx.coroutines.runBlocking
import kotlin.io.encoding.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

/**
 * Joins a fixed first part, the payload encoded without padding, and a literal last part; only the
 * middle part is read.
 */
private fun jwt(payload: String): String =
    "eyJhbGciOiJIUzI1NiJ9." + Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(payload.encodeToByteArray()) + ".sig"

class TokenRulesTest {
    @Test
    fun claimsAreReadFromTheUnpaddedBase64UrlPayload() {
        // This payload encodes with '_' and would need "==" padding.
        val token = jwt("""{"sub":"user-1","exp":1800000000,"name":"??>"}""")
        assertEquals("user-1", JwtUtil.subject(token))
        assertEquals(Instant.fromEpochSeconds(1_800_000_000), JwtUtil.expiresAt(token))
        // No subject means no signed-in user: the session counts as logged out.
        assertNull(JwtUtil.subject(jwt("""{"exp":1800000000}""")))
        // A string without dot-separated parts yields null rather than throwing.
        assertNull(JwtUtil.subject("not-a-token"))
    }

    @Test
    fun anAccessTokenIsRenewedFromThirtySecondsBeforeItExpires() {
        val now = Instant.fromEpochSeconds(1_800_000_000)
        // A frozen clock makes the token's remaining lifetime exactly the given duration.
        val clock = object : Clock { override fun now() = now }
        fun refreshedWhenExpiringIn(left: Duration): Boolean = runBlocking {
            val exp = (now + left).epochSeconds
            val net = MockedNetwork(AuthTokens(jwt("""{"sub":"u","exp":$exp}"""), "r1"), clock) {
                json("""{"accessToken":"fresh","refreshToken":"r2"}""")
            }
            net.tokens.tokensForRequest()
            // Whether the refresh path was requested shows whether tokensForRequest chose to
            // refresh.
            REFRESH_PATH in net.calls.joinToString()
        }
        // 30 seconds left triggers a refresh and 31 does not, so the threshold includes the
        // 30-second mark.
        assertTrue(refreshedWhenExpiringIn(30.seconds))
        assertFalse(refreshedWhenExpiringIn(31.seconds))
    }
}
