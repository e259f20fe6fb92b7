package com.cynoro.client.core.data.profile

/** The picked photo is larger than [ProfileRepository.MAX_PHOTO_BYTES]. */
class PhotoTooLargeException : Exception()
