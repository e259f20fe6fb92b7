package com.cynoro.client.core.data.sync

/**
 * Result of sending one turn; sealed, so `when` must cover every case.
 */
sealed interface SendOutcome {
    /**
     * The server took the turn and reported this state.
     */
    data class Accepted(val state: ServerState) : SendOutcome

    /** Could not reach the server. */
    data object Unreachable : SendOutcome

    /** The server refused the turn with the given error code. */
    data class Refused(val code: String) : SendOutcome
}
