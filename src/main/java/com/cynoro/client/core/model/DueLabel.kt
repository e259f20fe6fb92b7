package com.cynoro.client.core.model

/** The text shown for an item's due moment, and whether it has passed. */
data class DueLabel(val text: String, val overdue: Boolean)
