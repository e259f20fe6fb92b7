package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.AttachmentId

/**
 * Draft attachments are addressed by local id, and committed ones by AttachmentId.
 */
interface AttachmentEditActions {

    fun onAddAttachments()

    /** Removes a queued attachment before it is committed. */
    fun onRemoveDraftAttachment(localId: Long)

    /** Deletes a committed attachment. */
    fun onDeleteAttachment(attachmentId: AttachmentId)
}
