/*
 * Models the outcome notices of list detail actions as one sealed hierarchy, so a Kotlin `when`
 * over it can be exhaustive. Each variant pairs the shared `id` with the data for its notice: a
 * title, a full item, a target list or a failure reason.
 */
package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.data.error.FailureReason
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId

/**
 * A transient notice about the outcome of an action on the list detail screen.
 */
sealed interface ListDetailMessage {
    /**
     * Every variant overrides this, and data class equality includes it, so two notices with the
     * same payload but different ids are not equal.
     */
    val id: Long

    data class ItemCompleted(
        override val id: Long,
        val todoItemId: TodoItemId,
        val title: String,
    ) : ListDetailMessage

    data class ResortApplied(
        override val id: Long,
        val criterion: ResortCriterion,
    ) : ListDetailMessage

    data class ResortFailed(
        override val id: Long,
        val reason: FailureReason,
    ) : ListDetailMessage

    data class DeleteListFailed(
        override val id: Long,
        val reason: FailureReason,
    ) : ListDetailMessage

    data class LeaveListFailed(
        override val id: Long,
        val lastAdmin: Boolean,
        val reason: FailureReason,
    ) : ListDetailMessage

    data class ReorderFailed(
        override val id: Long,
        val reason: FailureReason,
    ) : ListDetailMessage

    data class ItemRestored(
        override val id: Long,
        val item: TodoItem,
    ) : ListDetailMessage

    data class RestoreFailed(
        override val id: Long,
        val title: String,
        val reason: FailureReason,
    ) : ListDetailMessage

    /**
     * Holds both the target's ListId and its display name, as well as the whole moved item.
     */
    data class ItemMoved(
        override val id: Long,
        val item: TodoItem,
        val target: ListId,
        val targetName: String,
    ) : ListDetailMessage

    data class MoveFailed(
        override val id: Long,
        val title: String,
        val reason: FailureReason,
    ) : ListDetailMessage
}
