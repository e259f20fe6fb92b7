package com.cynoro.client.core.data.attachment

import com.cynoro.client.core.model.Attachment

/** No file access on this platform: picking returns nothing, opening does nothing and saving returns `false`. */
object UnsupportedAttachmentFiles : AttachmentFiles {
    override val isSupported = false
    /**
     * Same result as a cancelled pick.
     */
    override suspend fun pick(): List<PickedFile> = emptyList()
    override suspend fun open(attachment: Attachment, fetch: suspend () -> ByteArray) = Unit
    /**
     * Tells the caller no copy was saved.
     */
    override suspend fun saveToDevice(attachment: Attachment, fetch: suspend () -> ByteArray): Boolean = false
}
