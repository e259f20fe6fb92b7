package com.cynoro.client.core.data.attachment

import com.cynoro.client.core.model.Attachment

/**
 * Picks the user's own files to attach, and opens or saves downloaded attachments on the current platform.
 */
interface AttachmentFiles {
    /** Whether attaching is possible on this device. */
    val isSupported: Boolean

    /** Lets the user pick files; empty when cancelled or unsupported. */
    suspend fun pick(): List<PickedFile>

    /**
     * Opens the remote [attachment] ([fetch] supplies its bytes) in an app that handles its type.
     */
    suspend fun open(attachment: Attachment, fetch: suspend () -> ByteArray)

    /**
     * Saves a copy of the [attachment] to the device ([fetch] supplies its bytes). Returns whether a copy was saved.
     */
    suspend fun saveToDevice(attachment: Attachment, fetch: suspend () -> ByteArray): Boolean
}
