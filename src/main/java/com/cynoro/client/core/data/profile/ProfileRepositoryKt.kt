package com.cynoro.client.core.data.profile

import com.cynoro.client.core.data.error.DataError

/**
 * Whether [this] is the upload-side rejection that means the chosen photo is
 * unacceptable and the user should pick another: either a
 * [PhotoTooLargeException], or a [DataError.Rejected] with the
 * `UNSUPPORTED_IMAGE_TYPE` / `AVATAR_TOO_LARGE` code. A rejection with any other
 * code, or any other error, is not a refusal.
 */
public fun Throwable.isRefusedPhoto(): Boolean =
    when (this) {
        is PhotoTooLargeException -> true
        is DataError.Rejected -> code in setOf("UNSUPPORTED_IMAGE_TYPE", "AVATAR_TOO_LARGE")
        else -> false
    }
