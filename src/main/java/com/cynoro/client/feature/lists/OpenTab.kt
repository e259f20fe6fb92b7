package com.cynoro.client.feature.lists

import com.cynoro.client.core.model.ListId

/** What is currently open. */
sealed interface OpenTab {
    /** A concrete to-do list is open in the list tab. */
    data class ListTab(
        val listId: ListId,
    ) : OpenTab

    /** No tab is open. */
    data object Empty : OpenTab

    /** The invitations list is open in the invitations tab. */
    data object InvitationsTab : OpenTab
}
