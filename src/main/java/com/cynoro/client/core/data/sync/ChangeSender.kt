package com.cynoro.client.core.data.sync

import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.SyncNetworkDataSource
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.core.network.dto.ChangeKind
import com.cynoro.client.core.network.dto.ChangeRequestBody
import com.cynoro.client.core.network.dto.ChangeStatus
import com.cynoro.client.core.network.dto.CreateSubitemRequestBody
import com.cynoro.client.core.network.dto.CreateTodoItemRequestBody
import com.cynoro.client.core.network.dto.SyncChangesRequestBody
import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Sends queued [Change]s to the server. A single change is one REST call (a create, a patch, an archive, a move
 * or a delete) via [sendOne]; several changes go together in one `POST /sync/changes` via [sendBatch].
 * Sending never touches the local database: the caller commits the returned state and acknowledges or refuses
 * the queued rows.
 *
 * Failures are classified rather than thrown: a permanent [DataError.Rejected] is reported as
 * [SendOutcome.Refused], any other failure as [SendOutcome.Unreachable].
 */
class ChangeSender(
    private val todoItems: TodoItemNetworkDataSource,
    private val subitems: SubitemNetworkDataSource,
    private val sync: SyncNetworkDataSource,
) {
    /**
     * Sends [change] once, at [changedAt]. [SendOutcome.Accepted] carries the state the server returned,
     * [SendOutcome.Refused] a permanent rejection with its code, and [SendOutcome.Unreachable] any other failure.
     */
    suspend fun sendOne(
        change: Change,
        changedAt: Instant,
    ): SendOutcome =
        try {
            SendOutcome.Accepted(send(change, changedAt))
        } catch (cancellation: CancellationException) {
            // Coroutine cancellation must propagate rather than being reported as Unreachable, or
            // a cancelled send would look like a network failure and the caller would keep going.
            throw cancellation
        } catch (thrown: Exception) {
            val error = thrown.toDataError()
            // A permanent rejection refuses; anything else is Unreachable.
            if (error is DataError.Rejected && error.isPermanent) SendOutcome.Refused(error.code) else SendOutcome.Unreachable
        }

    /**
     * Sends [queued] in one `POST /sync/changes` and reports each entry's outcome in result order. When the call
     * itself fails, every entry gets the same outcome: [SendOutcome.Refused] for a permanent rejection, otherwise
     * [SendOutcome.Unreachable]. On success the returned state carries the server's todo items and subitems, plus
     * the queued todo item ids the server did not return.
     */
    suspend fun sendBatch(queued: List<QueuedChange>): BatchOutcome {
        // The request is built outside the try, so an exception while mapping an entry propagates
        // from sendBatch instead of becoming an outcome.
        val request =
            SyncChangesRequestBody(
                changes = queued.map { it.toRequest() },
            )
        val response =
            try {
                sync.postChanges(request)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (thrown: Exception) {
                val error = thrown.toDataError()
                val permanent = error is DataError.Rejected && error.isPermanent
                val refusal = if (permanent) SendOutcome.Refused((error as DataError.Rejected).code) else SendOutcome.Unreachable
                // The whole batch shares one outcome and carries no server state. It counts as
                // unreachable for every failure except a permanent rejection.
                return BatchOutcome(queued.map { refusal }, ServerState(), unreachable = !permanent)
            }
        val perChange =
            response.results
                .sortedBy { it.index }
                .map { result ->
                    // Applied and stale entries are both accepted; the server's state travels in the batch's states.
                    when (result.status) {
                        ChangeStatus.APPLIED, ChangeStatus.STALE -> {
                            // This state is left empty because the server's rows for the whole
                            // batch arrive once, in the returned states.
                            SendOutcome.Accepted(ServerState())
                        }
                        ChangeStatus.REJECTED -> {
                            // A rejection without a code still gets a non-null code, so the caller
                            // can always record one.
                            SendOutcome.Refused(result.code ?: "REJECTED")
                        }
                    }
                }
        val returnedItems = response.todoItems.map { it.id }.toSet()
        val gone = queued.map { it.change.todoItemId }.filter { it !in returnedItems }.distinct()
        return BatchOutcome(
            perChange = perChange,
            state = ServerState(response.todoItems, response.subitems, gone),
        )
    }

    /**
     * Sends one change and hands back the state the server returned: the created, updated, archived or moved
     * todo item, the created or updated subitem, or the id of the deleted todo item or subitem.
     */
    private suspend fun send(
        change: Change,
        changedAt: Instant,
    ): ServerState =
        when (change) {
            is Change.CreateTodoItem -> {
                // Creates and patches pass changedAt to the server. Archive, move and delete do
                // not.
                val created = todoItems.createTodoItem(change.listId, change.toCreateBody(), changedAt)
                ServerState(todoItems = listOf(created))
            }
            is Change.SetTodoItem -> {
                val updated = todoItems.patchTodoItem(change.listId, change.todoItemId, change.field.toPatch(), changedAt)
                ServerState(todoItems = listOf(updated))
            }
            is Change.ArchiveTodoItem -> {
                val archived = todoItems.archiveTodoItem(change.listId, change.todoItemId, change.completedOn)
                ServerState(todoItems = listOf(archived))
            }
            is Change.MoveTodoItem -> {
                val moved = todoItems.moveTodoItem(change.listId, change.todoItemId, change.targetListId)
                ServerState(todoItems = listOf(moved))
            }
            is Change.DeleteTodoItem -> {
                todoItems.deleteTodoItem(change.listId, change.todoItemId)
                // The delete returns no body, so the locally known id is reported as gone.
                ServerState(removedTodoItems = listOf(change.todoItemId))
            }
            is Change.CreateSubitem -> {
                val body = CreateSubitemRequestBody(title = change.title, subitemId = change.subitemId)
                val created = subitems.createSubitem(change.listId, change.todoItemId, body, changedAt)
                ServerState(subitems = listOf(created))
            }
            is Change.SetSubitem -> {
                val updated =
                    subitems.patchSubitem(change.listId, change.todoItemId, change.subitemId, change.field.toPatch(), changedAt)
                ServerState(subitems = listOf(updated))
            }
            is Change.DeleteSubitem -> {
                subitems.deleteSubitem(change.listId, change.todoItemId, change.subitemId)
                ServerState(removedSubitems = listOf(change.subitemId))
            }
        }

    /**
     * Builds the wire entry for one queued change on the batched path: its kind, list and todo item, plus the
     * fields of the particular change and, for creates and patches, the change time as a string.
     */
    private fun QueuedChange.toRequest(): ChangeRequestBody {
        // The queue's kind name must match a ChangeKind constant exactly. Otherwise valueOf throws
        // IllegalArgumentException, and because the request is built before the try, sendBatch
        // throws it too.
        val kind = ChangeKind.valueOf(with(ChangeQueue) { change.kind })
        val base =
            ChangeRequestBody(
                kind = kind,
                listId = change.listId,
                todoItemId = change.todoItemId,
            )
        // Instant.toString gives an ISO-8601 string, such as 2024-01-01T10:15:30Z.
        val at = changedAt.toString()
        // Rebinding change to a local val lets each branch smart-cast it to its subtype.
        return when (val change = change) {
            is Change.CreateTodoItem -> {
                base.copy(todoItem = change.toCreateBody(), changedAt = at)
            }
            is Change.SetTodoItem -> {
                base.copy(todoItemPatch = change.field.toPatch(), changedAt = at)
            }
            is Change.ArchiveTodoItem -> {
                // As on the REST path, archive, delete and move entries carry no changedAt.
                base.copy(completedOn = change.completedOn)
            }
            is Change.DeleteTodoItem -> {
                base
            }
            is Change.MoveTodoItem -> {
                base.copy(targetListId = change.targetListId)
            }
            is Change.CreateSubitem -> {
                base.copy(
                    subitemId = change.subitemId,
                    subitem = CreateSubitemRequestBody(title = change.title, subitemId = change.subitemId),
                    changedAt = at,
                )
            }
            is Change.SetSubitem -> {
                base.copy(subitemId = change.subitemId, subitemPatch = change.field.toPatch(), changedAt = at)
            }
            is Change.DeleteSubitem -> {
                base.copy(subitemId = change.subitemId)
            }
        }
    }

    /** Maps a queued [Change.CreateTodoItem] to the create body — the REST and batched paths both serialize this same shape. */
    private fun Change.CreateTodoItem.toCreateBody(): CreateTodoItemRequestBody =
        CreateTodoItemRequestBody(
            title = title,
            id = todoItemId,
            description = description,
            dueDate = dueDate,
            dueTime = dueTime,
            priority = priority,
            assigneeIds = allAssignees.map { it.userId },
            reminderOffset = reminderOffset,
            // The repeat rule, mapped to its wire shape.
            repeat = repeat?.toBody(),
        )

    /** Builds the PATCH body for one todo item field. */
    private fun TodoItemField.toPatch(): JsonObject =
        buildJsonObject {
            when (this@toPatch) {
                is TodoItemField.Title -> {
                    put("title", value)
                }
                is TodoItemField.Description -> {
                    put("description", value)
                }
                is TodoItemField.Due -> {
                    // A null date or time is written as an explicit JSON null rather than being
                    // left out, so the key is always present in the body.
                    put("dueDate", date?.toString())
                    put("dueTime", time?.toString())
                }
                is TodoItemField.PriorityField -> {
                    // A null priority is sent as an explicit JSON null. Otherwise the enum
                    // constant's name is sent.
                    put("priority", value?.name)
                }
                is TodoItemField.Reminder -> {
                    put("reminderOffset", value.name)
                }
                is TodoItemField.Assignee -> {
                    put("assigneeId", userId)
                }
                is TodoItemField.Assignees -> {
                    // The whole assignee list is sent, and an empty list is sent as an empty
                    // array.
                    putJsonArray("assigneeIds") { users.forEach { add(it.userId) } }
                }
                is TodoItemField.Position -> {
                    put("orderingKey", orderingKey)
                }
                // The full repeat policy to set, or an explicit null to clear it.
                is TodoItemField.Repeat -> {
                    if (settings == null) {
                        put("repeat", JsonNull)
                    } else {
                        putJsonObject("repeat") {
                            put("intervalCount", settings.intervalCount)
                            put("intervalUnit", settings.intervalUnit.name)
                            put("schedule", settings.schedule.name)
                            put("revealLeadDays", settings.revealLeadDays)
                            putJsonArray("weekdays") { settings.weekdays.forEach { add(it.name) } }
                            settings.nthWeekday?.let { nth ->
                                putJsonObject("nthWeekday") {
                                    put("week", nth.week.name)
                                    put("weekday", nth.weekday.name)
                                }
                            }
                        }
                    }
                }
            }
        }

    /** Builds the PATCH body for one subitem field. */
    private fun SubitemField.toPatch(): JsonObject =
        buildJsonObject {
            when (this@toPatch) {
                is SubitemField.Title -> {
                    put("title", value)
                }
                is SubitemField.Done -> {
                    put("done", value)
                }
                is SubitemField.Position -> {
                    put("orderingKey", orderingKey)
                }
            }
        }
}
