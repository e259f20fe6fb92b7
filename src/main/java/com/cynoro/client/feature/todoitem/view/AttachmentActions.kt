package com.cynoro.client.feature.todoitem.view

import com.cynoro.client.core.model.Attachment

/**
 * Grouped actions for attachment rows: open an attachment, save it, or delete it.
 */
internal class AttachmentActions(
    val open: (Attachment) -> Unit,
    val save: (Attachment) -> Unit,
    val delete: (Attachment) -> Unit,
)
