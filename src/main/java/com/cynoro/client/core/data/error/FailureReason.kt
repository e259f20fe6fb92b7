package com.cynoro.client.core.data.error

/** Coarse, user-facing category of a failure (two _action_ strings). */
enum class FailureReason(val text: String) {
    /**
     * Texts start lowercase because failureMessage appends them after "what — ".
     */
    CONNECTION("check your connection and try again."),
    SERVER("something went wrong on our side. Try again later."),
}

/** Maps a [DataError] to a coarse [FailureReason]. */
fun Throwable.failureReason(): FailureReason =
    if (this is DataError.Offline) FailureReason.CONNECTION else FailureReason.SERVER

/** User-facing display string for this [Throwable] with [what] being the object of the message. */
fun Throwable.failureMessage(what: String) = what + " — " + failureReason().text
