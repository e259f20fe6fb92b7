package com.cynoro.client.core.network.auth

import com.cynoro.client.core.model.DesktopAppDirectories
import java.io.File
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [TokenStorage] for the desktop client: the tokens live in the user's OS
 * credential store, or in a properties file when no such store is usable. */
class DesktopTokenStorage(
    private val openCredentialStore: () -> CredentialStore = { defaultCredentialStore() },
) : TokenStorage {

    /** Opened on first access rather than at construction. */
    private val store by lazy(openCredentialStore)

    // Store calls can block, so all three operations run on Dispatchers.IO.
    override suspend fun saveTokens(tokens: AuthTokens) = withContext(Dispatchers.IO) {
        store.write(ACCESS_TOKEN, tokens.accessToken)
        store.write(REFRESH_TOKEN, tokens.refreshToken)
    }

    override suspend fun loadTokens(): AuthTokens? = withContext(Dispatchers.IO) {
        val access = store.read(ACCESS_TOKEN)
        val refresh = store.read(REFRESH_TOKEN)
        // A partial pair, such as an access token with no refresh token, loads as no session.
        if (access != null && refresh != null) AuthTokens(access, refresh) else null
    }

    override suspend fun clearTokens() = withContext(Dispatchers.IO) {
        store.delete(ACCESS_TOKEN)
        store.delete(REFRESH_TOKEN)
    }

    companion object {
        /**
         * Both stores persist under these key names, so renaming them loses saved sessions.
         */
        private const val ACCESS_TOKEN = "accessToken"
        private const val REFRESH_TOKEN = "refreshToken"
        private val log = Logger.getLogger(DesktopTokenStorage::class.java.name)

        /** The OS credential store, else a plaintext file in the app data dir
         * when opening the OS store throws. */
        fun defaultCredentialStore(
            keyring: () -> CredentialStore = { KeyringCredentialStore.open() },
            fallbackFile: File =
                File(DesktopAppDirectories.current.data, "session.properties"),
        ): CredentialStore = try {
            // Any exception here selects the file store. Because store is lazy, this choice
            // happens on first token access.
            keyring()
        } catch (e: Exception) {
            log.warning(
                "No usable OS credential store (${e.message}); keeping the session in " +
                    "$fallbackFile instead",
            )
            FileCredentialStore(fallbackFile)
        }
    }
}
