package com.cynoro.client.core.network.error

/** Sealed hierarchy of Cynoro API failures. */
sealed class ApiError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The server returned a non-2xx status, with an error [code] and human-readable [message]. */
    class Http(val status: Int, val code: String, message: String) : ApiError(message)

    /** Sending the request failed before a response was received. */
    class Network(cause: Throwable) : ApiError("Couldn't reach the server.", cause)

    /** The server returned a 2xx but the body couldn't be decoded as the expected type. */
    class Unexpected(cause: Throwable) : ApiError("Unexpected response from the server.", cause)
}
