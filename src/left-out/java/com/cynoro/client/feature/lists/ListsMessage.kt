package com.cynoro.client.feature.lists

// A one-shot notice the ListsViewModel raises: a failed reorder, a list that is
// gone, an invitation that is gone, or a failed decision on an invitation.
internal sealed interface ListsMessage {
    /**
     * Part of each notice's data class equality, so two notices of one kind with different ids are
     * unequal.
     */
    val id: Long
    data class ReorderFailed(override val id: Long) : ListsMessage
    data class ListGone(override val id: Long) : ListsMessage
    data class InvitationGone(override val id: Long) : ListsMessage
    data class InvitationFailed(override val id: Long) : ListsMessage
}
