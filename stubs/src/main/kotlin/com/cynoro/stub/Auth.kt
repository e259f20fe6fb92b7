/*
 * Makes random tokens and 6-digit codes, issues and checks HS256-signed access tokens carrying
 * user and session ids, and stores passwords as salted PBKDF2 hashes. The signing key is drawn
 * once for each Jwt instance and kept only in memory, so tokens issued by an earlier instance fail
 * verify.
 */
package com.cynoro.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.time.Clock
import kotlin.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private val random = SecureRandom()
private val b64 = Base64.getUrlEncoder().withoutPadding()

/** A random URL-safe token of [bytes] random bytes. */
internal fun randomToken(bytes: Int = 24): String = b64.encodeToString(ByteArray(bytes).also(random::nextBytes))

/** A random 6-digit numeric code. */
internal fun randomCode(): String = (random.nextInt(1_000_000)).toString().padStart(6, '0')

/** Access tokens: JWT (header.payload.signature, base64url, HMAC-SHA256 with a key made at start). */
internal class Jwt(private val lifetime: Duration) {
    private val key = ByteArray(32).also(random::nextBytes)

    /** A token for [userId] (`sub`) in session [sid], expiring after the lifetime (`exp`, Unix seconds). */
    fun issue(userId: String, sid: String): String {
        val now = Clock.System.now()
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(
            buildJsonObject {
                put("sub", userId)
                put("sid", sid)
                put("iat", now.epochSeconds)
                put("exp", (now + lifetime).epochSeconds)
            }.toString().toByteArray(),
        )
        return "$header.$payload.${sign("$header.$payload")}"
    }

    /** (user id, session id) of a well-signed, unexpired token; null otherwise. */
    fun verify(token: String): Pair<String, String>? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val expected = sign("${parts[0]}.${parts[1]}")
        if (!MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        }.getOrNull() ?: return null
        val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: return null
        if (exp <= Clock.System.now().epochSeconds) return null
        val sub = claims["sub"]?.jsonPrimitive?.content ?: return null
        return sub to (claims["sid"]?.jsonPrimitive?.content ?: "")
    }

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return b64.encodeToString(mac.doFinal(data.toByteArray()))
    }
}

/** Salted PBKDF2 password hashes, stored as "salt:hash". */
internal object Passwords {
    fun hash(password: String): String {
        val salt = ByteArray(16).also(random::nextBytes)
        return b64.encodeToString(salt) + ":" + b64.encodeToString(derive(password, salt))
    }

    fun matches(password: String, stored: String): Boolean {
        val (salt, hash) = stored.split(':')
        return MessageDigest.isEqual(derive(password, Base64.getUrlDecoder().decode(salt)), Base64.getUrlDecoder().decode(hash))
    }

    private fun derive(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
}
