package com.cynoro.client.core.data.attachment

/** A file the user picked to attach. Content is read lazily through [readBytes]. */
class PickedFile(
    val name: String,
    val contentType: String?,
    val sizeBytes: Long,
    val readBytes: suspend () -> ByteArray,
)
