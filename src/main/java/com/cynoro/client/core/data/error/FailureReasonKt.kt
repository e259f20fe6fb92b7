@file:JvmName("FailureReasonKt")

package com.cynoro.client.core.data.error

/** Maps a [DataError] to a coarse [FailureReason]. */
fun Throwable.failureReason(): FailureReason =
    if (this is DataError.Offline) FailureReason.CONNECTION else FailureReason.SERVER

/** User-facing display string for this [Throwable] with [what] being the object of the message. */
fun Throwable.failureMessage(what: String) = what + " — " + failureReason().text
