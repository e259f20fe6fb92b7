package com.cynoro.client.navigation

/** On desktop this is always true. */
val usesDesktopLayout: Boolean = true

/**
 * True on macOS, where app shortcuts use the Command key rather than Ctrl.
 * Computed once from the `os.name` system property.
 */
val shortcutModifierIsCommand: Boolean =
    System.getProperty("os.name").orEmpty().startsWith("Mac")
