/*
 * Extends Store with the sync endpoints. applyChanges runs a batch's changes in order; an
 * ApiException or IllegalArgumentException marks only that index REJECTED and does not stop the
 * batch, and a patchItem or patchSub call that returns false gives STALE. snapshot sends a list's
 * items only when the SHA-256 from listHash differs from the hash the client sent.
 */
package com.cynoro.stub

import com.cynoro.client.core.network.dto.ChangeKind
import com.cynoro.client.core.network.dto.ChangeRequestBody
import com.cynoro.client.core.network.dto.ChangeResultBody
import com.cynoro.client.core.network.dto.ChangeStatus
import com.cynoro.client.core.network.dto.ListTodoItemsBody
import com.cynoro.client.core.network.dto.SnapshotRequestBody
import com.cynoro.client.core.network.dto.SnapshotResponseBody
import com.cynoro.client.core.network.dto.SnapshotTodoItemBody
import com.cynoro.client.core.network.dto.SyncChangesRequestBody
import com.cynoro.client.core.network.dto.SyncChangesResponseBody
import java.security.MessageDigest
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/** Applies a batch in order, one result per change; the items and subitems it named come back as they now are. */
internal fun Store.applyChanges(ctx: Ctx, body: SyncChangesRequestBody): SyncChangesResponseBody {
    if (body.changes.size > SyncChangesRequestBody.MAX_CHANGES) invalidRequest("At most ${SyncChangesRequestBody.MAX_CHANGES} changes per call.")
    val results = body.changes.mapIndexed { index, change ->
        try {
            ChangeResultBody(index, applyChange(ctx, change))
        } catch (e: ApiException) {
            ChangeResultBody(index, ChangeStatus.REJECTED, e.code)
        } catch (e: IllegalArgumentException) {
            ChangeResultBody(index, ChangeStatus.REJECTED, "VALIDATION_ERROR")
        }
    }
    val visible = { item: Item -> member(item.listId, ctx.user.id) != null }
    val subIds = body.changes.filter { it.kind == ChangeKind.CREATE_SUBITEM || it.kind == ChangeKind.UPDATE_SUBITEM }
        .mapNotNull { it.subitemId ?: it.subitem?.subitemId }.distinct()
    return SyncChangesResponseBody(
        results = results,
        todoItems = body.changes.map { it.todoItemId }.distinct().mapNotNull { items[it]?.takeIf(visible) }.map(::itemBody),
        subitems = subIds.mapNotNull { subs[it] }.filter { s -> items[s.todoItemId]?.let(visible) == true }.map(::subBody),
    )
}

private fun Store.applyChange(ctx: Ctx, c: ChangeRequestBody): ChangeStatus {
    val at = c.changedAt?.let(Instant::parse) ?: serverNow()
    fun missing(what: String): Nothing = invalidRequest("$what is missing.")
    val applied = when (c.kind) {
        ChangeKind.CREATE_TODO_ITEM -> createItem(ctx, c.listId, (c.todoItem ?: missing("todoItem")).copy(id = c.todoItemId), at).let { true }
        ChangeKind.UPDATE_TODO_ITEM -> patchItem(ctx, c.todoItemId, c.todoItemPatch ?: missing("todoItemPatch"), at)
        ChangeKind.ARCHIVE_TODO_ITEM -> archive(ctx, c.todoItemId, c.completedOn ?: Clock.System.todayIn(TimeZone.UTC)).let { true }
        ChangeKind.DELETE_TODO_ITEM -> deleteItem(ctx, c.todoItemId).let { true }
        ChangeKind.MOVE_TODO_ITEM -> move(ctx, c.todoItemId, c.targetListId ?: missing("targetListId")).let { true }
        ChangeKind.CREATE_SUBITEM -> {
            val sub = c.subitem ?: missing("subitem")
            createSub(ctx, c.todoItemId, c.subitemId ?: sub.subitemId ?: missing("subitemId"), sub.title, at).let { true }
        }
        ChangeKind.UPDATE_SUBITEM ->
            patchSub(ctx, c.todoItemId, c.subitemId ?: missing("subitemId"), c.subitemPatch ?: missing("subitemPatch"), at)
        ChangeKind.DELETE_SUBITEM -> deleteSub(ctx, c.todoItemId, c.subitemId ?: missing("subitemId")).let { true }
    }
    return if (applied) ChangeStatus.APPLIED else ChangeStatus.STALE
}

/** SHA-256 over the JSON of the list's active items sorted by id: the same items give the same hash. */
internal fun Store.listHash(listId: String): Pair<String, List<SnapshotTodoItemBody>> {
    val bodies = activeItems(listId).map(::snapshotBody)
    val canonical = StubJson.encodeToString(bodies.sortedBy { it.id })
    val hash = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray()).joinToString("") { "%02x".format(it) }
    return hash to bodies
}

/** All the caller's lists; the items of every list whose hash the client doesn't have; invites; preferences. */
internal fun Store.snapshot(ctx: Ctx, request: SnapshotRequestBody): SnapshotResponseBody {
    val lists = myLists(ctx.user)
    val changed = lists.mapNotNull { l ->
        val (hash, bodies) = listHash(l.id)
        if (request.lists[l.id] == hash) null else ListTodoItemsBody(l.id, hash, bodies)
    }
    return SnapshotResponseBody(lists, changed, myInvites(ctx.user), ctx.user.prefs)
}
