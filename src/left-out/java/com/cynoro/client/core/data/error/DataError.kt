package com.cynoro.client.core.data.error

import com.cynoro.client.core.network.error.ApiError
import java.util.concurrent.CancellationException

/** A repository-layer failure, mapped from the raw network error. */
sealed class DataError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The server couldn't be reached. */
    class Offline(cause: Throwable) : DataError("Couldn't reach the server.", cause)

    /**
     * The server answered but rejected the operation. [code] is the server's error code; [httpStatus] is the HTTP status,
     * if any.
     */
    class Rejected(val code: String, message: String, val httpStatus: Int? = null) : DataError(message) {
        /**
         * Whether this is a *permanent* rejection of this operation, so retrying the same payload won't help. A `4xx` status
         * is permanent, as is a rejection without an HTTP status; any other status is not.
         */
        fun isPermanent(): Boolean = httpStatus == null || httpStatus in CLIENT_ERRORS

        private companion object {
            /**
             * Inclusive on both ends: 400 and 499 are permanent, 500 is not.
             */
            val CLIENT_ERRORS = 400..499
        }
    }

    /** Any other failure. */
    class Unexpected(cause: Throwable) : DataError("Something went wrong.", cause)
}

/** Runs [block], mapping failures to [DataError]. [CancellationException] is rethrown. */
suspend inline fun <T> dataResult(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (cause: CancellationException) {
    // Must come before the Exception catch: CancellationException is an Exception, so otherwise a
    // cancelled coroutine would end as a failed Result instead of stopping.
    throw cause
} catch (error: Exception) {
    // An error that is already a DataError passes through unchanged, so it is never wrapped twice.
    Result.failure(error.toDataError())
}

/** Maps a repository/transport failure to a [DataError]. */
fun Throwable.toDataError(): DataError = when (this) {
    is DataError -> this
    is ApiError.Http -> DataError.Rejected(code, message.orEmpty(), status)
    is ApiError.Network -> DataError.Offline(this)
    else -> DataError.Unexpected(this)
}
