package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItem

/** The restore warning dialog's single subject: which row and why it's blocked. */
data class RestoreConfirmation(
    val item: TodoItem,
    /** Which constraint blocks the restore. */
    val warning: String,
)
