/*
 * Keeps string keys and values in a properties file that is reloaded on every call. Each write or
 * delete reads the whole file, applies one change, then rewrites it in full, creating it first
 * when absent.
 */
package com.cynoro.client.core.network.auth

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

/** Plaintext properties-file fallback for [DesktopTokenStorage] when no OS
 * credential store is usable. */
internal class FileCredentialStore(private val file: File) : CredentialStore {

    /**
     * Returns null when the file or the key is absent.
     */
    override fun read(key: String): String? = load().getProperty(key)

    override fun write(key: String, value: String) = update { it.setProperty(key, value) }

    override fun delete(key: String) = update { it.remove(key) }

    private fun load(): Properties = Properties().apply {
        if (file.exists()) file.inputStream().use(::load)
    }

    private fun update(change: (Properties) -> Unit) {
        val properties = load()
        change(properties)
        file.parentFile?.mkdirs()
        // Permissions are narrowed right after creation, before the first store writes any token
        // into the file.
        if (!file.exists()) {
            file.createNewFile()
            restrictToOwner()
        }
        file.outputStream().use { properties.store(it, null) }
    }

    /** POSIX only; on non-POSIX filesystems the file keeps its default permissions. */
    private fun restrictToOwner() {
        try {
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"))
        } catch (_: UnsupportedOperationException) {
        }
    }
}
