/*
 * Picks per-user data and cache folders for the desktop client by OS family. The lazy current
 * instance reads the OS name, home directory and environment once. The branching lives in resolve,
 * which covers Windows, macOS and a Linux-style fallback for any other OS name.
 */
package com.cynoro.client.core.model

import java.io.File

/**
 * Resolves the desktop data and cache directories, reading only the OS-standard environment variables.
 */
class DesktopAppDirectories(val data: File, val cache: File) {
    companion object {
        /**
         * Computed on first access and then reused, so later environment changes are not seen.
         */
        val current: DesktopAppDirectories by lazy {
            resolve(System.getProperty("os.name"), System.getProperty("user.home"), System::getenv)
        }

        /**
         * Takes the OS name, home directory and environment lookup as parameters so they can be
         * supplied explicitly.
         */
        fun resolve(
            osName: String,
            home: String,
            env: (String) -> String?,
        ): DesktopAppDirectories {
            // Lowercased so that names such as "Windows 11" or "Mac OS X" match the prefixes
            // below.
            val os = osName.lowercase()
            return when {
                os.startsWith("windows") -> {
                    // Only a missing variable falls back to the path under home.
                    val roaming = env("APPDATA") ?: "$home\\AppData\\Roaming"
                    val local = env("LOCALAPPDATA") ?: "$home\\AppData\\Local"
                    DesktopAppDirectories(
                        data = File(roaming, "Cynoro"),
                        cache = File(File(local, "Cynoro"), "Cache"),
                    )
                }
                os.startsWith("mac") -> DesktopAppDirectories(
                    data = File(home, "Library/Application Support/Cynoro"),
                    cache = File(home, "Library/Caches/Cynoro"),
                )
                else -> {
                    // Blank XDG values fall back to the home-relative default, just as unset ones
                    // do.
                    val dataHome = env("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
                        ?: "$home/.local/share"
                    val cacheHome = env("XDG_CACHE_HOME")?.takeIf { it.isNotBlank() }
                        ?: "$home/.cache"
                    DesktopAppDirectories(
                        data = File(dataHome, "cynoro"),
                        cache = File(cacheHome, "cynoro"),
                    )
                }
            }
        }
    }
}
