package com.cynoro.client.feature.todoitem.view

import com.cynoro.client.core.model.Attachment

/**
 * Actions offered for an attachment, grouped as one parameter.
 */
internal class AttachmentActions(
    val open: (Attachment) -> Unit,
    val save: (Attachment) -> Unit,
    val delete: (Attachment) -> Unit,
)
