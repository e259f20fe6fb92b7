package com.cynoro.client.feature.settings

/** Pre-logout guard state while the unsynced-change count is checked / shown. */
data class LogoutPrompt(val checking: Boolean = true, val unsyncedChanges: Int = 0)
