package com.cynoro.client.core.data.link

/// Hands a public link to the platform's own share sheet.
interface LinkSharing {
    /**
     * False when share has no effect, as with NoShareSheet.
     */
    val hasShareSheet: Boolean
    fun share(url: String, subject: String)
}
