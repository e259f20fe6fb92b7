package com.cynoro.client.core.network.auth

/**
 * Small key/value store for the session's auth keys.
 *
 * Deliberately tiny and string-typed, so the implementations
 * ([KeyringCredentialStore], [FileCredentialStore]) are interchangeable
 * behind [DesktopTokenStorage].
 */
interface CredentialStore {
    /**
     * Callers treat a null result as no stored value for that key.
     */
    fun read(key: String): String?
    fun write(key: String, value: String)
    fun delete(key: String)
}
