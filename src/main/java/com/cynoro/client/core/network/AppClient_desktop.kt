package com.cynoro.client.core.network

/**
 * A missing os.name property becomes "", which maps to "desktop-linux".
 */
internal fun clientPlatform(): String =
    desktopPlatform(System.getProperty("os.name").orEmpty())

/** Maps a JVM OS name to the desktop client platform string. */
internal fun desktopPlatform(osName: String): String {
    // Lowercasing lets "Windows 11" and "Mac OS X" match their prefixes.
    val os = osName.lowercase()
    return when {
        os.startsWith("windows") -> "desktop-windows"
        os.startsWith("mac") -> "desktop-macos"
        else -> "desktop-linux"
    }
}
