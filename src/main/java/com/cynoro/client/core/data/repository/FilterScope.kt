package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListId

/**
 * Which surface's filter this is — the Home feed or one list's detail feed
 * (keyed by list id).
 */
sealed interface FilterScope {
    /** The Home feed. */
    data object Home : FilterScope

    /** One list's feed, keyed by the list's id. */
    data class ListDetail(val listId: ListId) : FilterScope
}
