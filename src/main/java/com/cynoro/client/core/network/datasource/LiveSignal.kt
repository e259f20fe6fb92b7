package com.cynoro.client.core.network.datasource

/**
 * Sealed, so a when over signals must handle every kind.
 */
sealed interface LiveSignal {
    data object Connected : LiveSignal

    data object Ping : LiveSignal

    data class ListChanged(
        val listId: String,
        val todoItemId: String? = null,
    ) : LiveSignal

    data object ListsChanged : LiveSignal

    data object InvitesChanged : LiveSignal
}
