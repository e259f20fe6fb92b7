package com.cynoro.client.core.data.profile

import com.cynoro.client.core.data.attachment.PickedFile

/**
 * Platform seam that lets the user choose a profile photo from the device. It
 * returns the chosen photo as a [PickedFile] for [ProfileRepository.uploadPhoto].
 * Choosing nothing surfaces as a null pick.
 *
 * Surfaces with no picker wire [UnsupportedPhotoPicker], which reports
 * [isSupported] false and never yields a photo.
 */
public interface PhotoPicker {
    /**
     * Whether this platform can offer the photo picker.
     */
    public fun isSupported(): Boolean

    /**
     * Opens the photo picker and returns the chosen photo as a [PickedFile], or
     * `null` when the user backs out (or on a platform where [isSupported] is
     * false).
     */
    public suspend fun pickPhoto(): PickedFile?
}
