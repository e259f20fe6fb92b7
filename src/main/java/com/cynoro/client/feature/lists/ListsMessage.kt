/*
 * Defines the closed set of messages the lists feature reports; each carries an id, and both
 * failure variants also carry a FailureReason.
 */
package com.cynoro.client.feature.lists

import com.cynoro.client.core.data.error.FailureReason

/**
 * Messages reported by the lists feature, each identified by [id].
 */
public sealed interface ListsMessage {
    val id: Long

    data class ReorderFailed(
        override val id: Long,
        val reason: FailureReason,
    ) : ListsMessage

    data class ListGone(
        override val id: Long,
    ) : ListsMessage

    data class InvitationGone(
        override val id: Long,
    ) : ListsMessage

    data class InvitationFailed(
        override val id: Long,
        val reason: FailureReason,
    ) : ListsMessage
}
