package com.cynoro.client.core.data.legal

class LegalLinks(private val baseUrl: String) {
    /**
     * Paths begin with '/', so trailing slashes on the base are dropped to avoid "//".
     */
    fun url(page: LegalPage): String = baseUrl.trimEnd('/') + page.path

    val changelog: String get() = baseUrl.trimEnd('/') + "/changelog"
}

/// Marks a link as in-app: appends the app flag and the current theme as query params.
fun appPageUrl(url: String, isDark: Boolean): String {
    // An existing query string is extended with '&' instead of a second '?'.
    val separator = if ('?' in url) '&' else '?'
    return url + separator + "app=1&theme=" + if (isDark) "dark" else "light"
}
