package com.cynoro.client.core.data.error

import com.cynoro.client.core.network.error.ApiError
import java.util.concurrent.CancellationException

/**
 * Domain failures surfaced to the features layer instead of raw platform/network exceptions.
 */
sealed class DataError(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    /** The request couldn't reach the server. */
    class Offline(cause: Throwable) : DataError("Couldn't reach the server.", cause)

    /** The server rejected the request. [httpStatus] drives retry-vs-drop decisions. */
    class Rejected(
        val code: String,
        message: String,
        val httpStatus: Int? = null,
    ) : DataError(message) {

        // True for 4xx responses (bad request / auth / validation) — retrying won't help.
        // 426 overrides: not a bad request but "your app is too old", so it isn't treated as permanent.
        // A rejection without a status also counts as permanent.
        val isPermanent: Boolean get() = httpStatus == null || (httpStatus in CLIENT_ERRORS && httpStatus != UPGRADE_REQUIRED)
        /**
         * CLIENT_ERRORS is inclusive, 400..499. For example, 404 and null are permanent, 426 is
         * retryable, and 503 or any other non-4xx status is retryable.
         */
        private companion object { val CLIENT_ERRORS = 400..499 ; const val UPGRADE_REQUIRED = 426 }
    }

    /** Anything else unexpected — a catch-all so the UI always has a mapping. */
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
