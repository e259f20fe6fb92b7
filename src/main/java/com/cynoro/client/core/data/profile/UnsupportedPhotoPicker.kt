package com.cynoro.client.core.data.profile

import com.cynoro.client.core.data.attachment.PickedFile

/**
 * Inert [PhotoPicker] for contexts with no device photo picker: reports
 * [isSupported] false and never yields a photo.
 */
public object UnsupportedPhotoPicker : PhotoPicker {
    override fun isSupported(): Boolean = false

    /**
     * Returns null at once, the same result as the user backing out, so callers need no separate
     * branch.
     */
    override suspend fun pickPhoto(): PickedFile? = null
}
