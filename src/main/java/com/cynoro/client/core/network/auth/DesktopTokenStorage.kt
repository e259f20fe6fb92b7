package com.cynoro.client.core.network.auth

import com.cynoro.client.core.model.DesktopAppDirectories
import java.io.File
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Persists the auth tokens as one JSON session entry in a [CredentialStore],
 * by default the OS keyring with a file fallback.
 *
 * Tokens still kept under the separate access and refresh keys are read when
 * no session entry exists, and removed on the next save or clear.
 */
class DesktopTokenStorage(
    private val openCredentialStore: () -> CredentialStore = {
        defaultCredentialStore()
    },
) : TokenStorage {

    // Opened on first use, which happens inside the IO context.
    private val store: CredentialStore by lazy(openCredentialStore)

    override suspend fun saveTokens(tokens: AuthTokens) = withContext(Dispatchers.IO) {
        // The session is written before the separate keys are deleted, so a failure in between
        // still leaves the tokens loadable.
        store.write(SESSION, Json.encodeToString(tokens))
        // Drop any tokens still kept under the separate keys.
        deleteSeparateTokens()
    }

    // Loading never rewrites anything; tokens under the separate keys move into the session entry
    // only on the next save.
    override suspend fun loadTokens(): AuthTokens? = withContext(Dispatchers.IO) {
        val session = store.read(SESSION)
        // A present session wins even when it can't be decoded; the separate keys are then not
        // read.
        if (session != null) return@withContext decode(session)

        val accessToken = store.read(ACCESS_TOKEN)
        val refreshToken = store.read(REFRESH_TOKEN)
        // Both separate keys must exist; either one alone loads as no tokens.
        if (accessToken != null && refreshToken != null) {
            AuthTokens(accessToken, refreshToken)
        } else {
            null
        }
    }

    override suspend fun clearTokens() = withContext(Dispatchers.IO) {
        store.delete(SESSION)
        deleteSeparateTokens()
    }

    private fun deleteSeparateTokens() {
        store.delete(ACCESS_TOKEN)
        store.delete(REFRESH_TOKEN)
    }

    // Only SerializationException is caught; any other decoding failure reaches the caller.
    private fun decode(entry: String): AuthTokens? = try {
        Json.decodeFromString<AuthTokens>(entry)
    } catch (e: SerializationException) {
        // An unreadable entry counts as no session.
        log.warning("Couldn't read the stored session (${e.message}); starting logged out")
        null
    }

    companion object {
        private const val SESSION = "session"
        private const val ACCESS_TOKEN = "accessToken"
        private const val REFRESH_TOKEN = "refreshToken"

        /**
         * The OS keyring, or a file store at [fallbackFile] when the keyring
         * cannot be opened.
         */
        fun defaultCredentialStore(
            keyring: () -> CredentialStore = { KeyringCredentialStore.open() },
            fallbackFile: File = File(DesktopAppDirectories.current.data, "session.properties"),
        ): CredentialStore = try {
            // Any Exception from opening the keyring selects the file store; Errors still
            // propagate.
            keyring()
        } catch (e: Exception) {
            log.warning(
                "No usable OS credential store (${e.message}); " +
                    "keeping the session in $fallbackFile instead",
            )
            FileCredentialStore(fallbackFile)
        }

        private val log = Logger.getLogger(DesktopTokenStorage::class.java.name)
    }
}
