package com.cynoro.client.core.data.sync

/**
 * The subitem this change addresses, or null for changes that don't target a subitem.
 */
val Change.subitemId: String?
    get() = when (this) {
        is Change.CreateSubitem -> subitemId
        is Change.SetSubitem -> subitemId
        is Change.DeleteSubitem -> subitemId
        else -> null
    }
