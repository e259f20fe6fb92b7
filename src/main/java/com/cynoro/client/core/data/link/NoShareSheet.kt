package com.cynoro.client.core.data.link

/// Used where no system share sheet is reachable; sharing does nothing.
object NoShareSheet : LinkSharing {
    /**
     * Reports false to match the no-op share, so callers can tell sharing is unavailable.
     */
    override val hasShareSheet: Boolean = false
    override fun share(url: String, subject: String) = Unit
}
