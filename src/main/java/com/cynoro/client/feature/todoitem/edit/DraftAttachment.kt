/*
 * Pairs a PickedFile with the Long localId that onRemoveDraftAttachment takes.
 */
package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.data.attachment.PickedFile

data class DraftAttachment(
    val localId: Long,
    val file: PickedFile,
)
