package com.cynoro.client.core.data.session

import com.cynoro.client.core.model.UserId

/**
 * Sealed, so a when over it needs no else branch. Only LoggedIn carries a UserId.
 */
sealed interface SessionState {
    data object Loading : SessionState
    data object LoggedOut : SessionState

    /** A session the server has accepted: a user is logged in. */
    sealed interface Established : SessionState

    data class LoggedIn(val userId: UserId) : Established
}
