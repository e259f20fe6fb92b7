package com.cynoro.client.core.network.auth

import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException

/** Kredensial disimpan di keyring native OS. */
class KeyringCredentialStore private constructor(
    private val keyring: Keyring,
) : CredentialStore {
    /**
     * An access failure looks the same to callers as a missing key.
     */
    override fun read(key: String): String? = try {
        keyring.getPassword(SERVICE, key)
    } catch (_: PasswordAccessException) {
        null
    }

    /**
     * Unlike read and delete, write lets keyring failures reach the caller.
     */
    override fun write(key: String, value: String) {
        keyring.setPassword(SERVICE, key, value)
    }

    override fun delete(key: String) {
        try {
            keyring.deletePassword(SERVICE, key)
        } catch (_: PasswordAccessException) {
            // Kegagalan hapus diabaikan.
        }
    }

    companion object {
        /**
         * Every entry is stored under this one service name, and keys tell them apart.
         */
        private const val SERVICE = "Cynoro"

        /**
         * Membuka keyring OS lalu melakukan sebuah probe baca, sehingga backend yang tidak
         * dapat dipakai sudah gagal di `open()`.
         */
        fun open(): KeyringCredentialStore {
            val store = KeyringCredentialStore(Keyring.create())
            // The result is ignored. Since read() swallows PasswordAccessException, only other
            // errors make open() fail.
            store.read("probe")
            return store
        }
    }
}
