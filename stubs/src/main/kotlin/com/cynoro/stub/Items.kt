/*
 * Serves the item, subitem, attachment and storage requests against the in-memory Store. Request
 * handlers first resolve their target through itemFor, which refuses with 404 unless the caller is
 * a member of the item's list, or through membership; they then change fields and call touch,
 * which stamps updatedAt and reports the change through ctx.itemChanged. Patches go field by field
 * under last-writer-wins, so a field whose changedAt is later than the request's instant is left
 * alone. Archiving a repeating item spawns its next occurrence with a due date from nextDue, and
 * restore removes that occurrence again while it is still active. Creates take the client's id and
 * return the existing record when that id is already taken.
 */
package com.cynoro.stub

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.OrderingKeyGenerator
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.Schedule
import com.cynoro.client.core.model.WeekOfMonth
import com.cynoro.client.core.network.dto.ArchivePageResponseBody
import com.cynoro.client.core.network.dto.AssigneeResponseBody
import com.cynoro.client.core.network.dto.AttachmentResponseBody
import com.cynoro.client.core.network.dto.CreateTodoItemRequestBody
import com.cynoro.client.core.network.dto.LargeAttachmentResponseBody
import com.cynoro.client.core.network.dto.ListStorageResponseBody
import com.cynoro.client.core.network.dto.NthWeekdayBody
import com.cynoro.client.core.network.dto.PublicLinkResponseBody
import com.cynoro.client.core.network.dto.RepeatBody
import com.cynoro.client.core.network.dto.RepeatResponseBody
import com.cynoro.client.core.network.dto.ResortCriterion
import com.cynoro.client.core.network.dto.RestorePreviewResponseBody
import com.cynoro.client.core.network.dto.SnapshotTodoItemBody
import com.cynoro.client.core.network.dto.StorageResponseBody
import com.cynoro.client.core.network.dto.SubitemResponseBody
import com.cynoro.client.core.network.dto.TakenBackInstanceBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import io.ktor.http.HttpStatusCode
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

private const val MAX_ATTACHMENT_BYTES = 20L * 1024 * 1024
private const val MAX_ATTACHMENTS = 5
private const val ARCHIVE_PAGE = 20
private val ITEM_FIELDS = listOf("title", "description", "dueDate", "dueTime", "priority", "reminderOffset", "assigneeIds", "orderingKey", "repeat")
private val SUB_FIELDS = listOf("title", "done", "orderingKey")

private fun JsonElement.text(): String? = if (this is JsonNull) null else jsonPrimitive.contentOrNull

private fun title(value: String?): String {
    val t = value?.trim().orEmpty()
    if (t.isEmpty() || t.length > 200) invalidRequest("A title needs 1 to 200 characters.")
    return t
}

private fun description(value: String?): String? {
    if (value != null && value.length > 5000) invalidRequest("A description can have at most 5000 characters.")
    return value
}

private fun RepeatBody.withSeries(seriesId: String): RepeatResponseBody {
    if (intervalCount < 1 || revealLeadDays < 0) invalidRequest("The repeat rule isn't valid.")
    return RepeatResponseBody(seriesId, intervalCount, intervalUnit, schedule, revealLeadDays, weekdays, nthWeekday)
}

// ─── Reading ───

internal fun Store.itemBody(i: Item) = TodoItemResponseBody(
    id = i.id, listId = i.listId, title = i.title, description = i.description, dueDate = i.dueDate, dueTime = i.dueTime,
    priority = i.priority, assignees = assignees(i), reminderOffset = i.reminderOffset, orderingKey = i.orderingKey,
    repeat = i.repeat, revealDate = i.revealDate, archivedAt = i.archivedAt, attachments = attachmentsOf(i.id),
    publicLinkToken = i.publicLinkToken, createdAt = i.createdAt, updatedAt = i.updatedAt,
)

internal fun Store.snapshotBody(i: Item) = SnapshotTodoItemBody(
    id = i.id, title = i.title, description = i.description, dueDate = i.dueDate, dueTime = i.dueTime,
    priority = i.priority, assignees = assignees(i), reminderOffset = i.reminderOffset, orderingKey = i.orderingKey,
    repeat = i.repeat, revealDate = i.revealDate, attachments = attachmentsOf(i.id), createdAt = i.createdAt, updatedAt = i.updatedAt,
)

private fun Store.assignees(i: Item) =
    i.assigneeIds.mapNotNull { id -> users[id]?.let { AssigneeResponseBody(it.id, it.displayName, it.avatarVersion) } }

private fun Store.attachmentsOf(itemId: String) =
    attachments.values.filter { it.todoItemId == itemId }.map(::attachmentBody)

internal fun attachmentBody(a: Attachment) =
    AttachmentResponseBody(a.id, a.todoItemId, a.fileName, a.contentType, a.bytes.size.toLong(), a.createdAt)

internal fun subBody(s: Sub) = SubitemResponseBody(s.id, s.todoItemId, s.title, s.done, s.orderingKey, s.createdAt, s.updatedAt)

internal fun Store.activeItems(listId: String): List<Item> =
    items.values.filter { it.listId == listId && it.archivedAt == null }.sortedWith(compareBy({ it.orderingKey }, { it.id }))

/** The item, wherever it now is, if the caller is a member of its list; 404 TODO_ITEM_NOT_FOUND otherwise. */
internal fun Store.itemFor(ctx: Ctx, itemId: String): Item =
    items[itemId]?.takeIf { member(it.listId, ctx.user.id) != null }
        ?: refuse(HttpStatusCode.NotFound, "TODO_ITEM_NOT_FOUND", "This item doesn't exist anymore.")

internal fun Store.listItems(ctx: Ctx, listId: String): List<TodoItemResponseBody> {
    membership(ctx, listId)
    return activeItems(listId).map(::itemBody)
}

/** Archived items, newest first; the cursor is the offset of the next page. */
internal fun Store.archivedPage(ctx: Ctx, listId: String, cursor: String?): ArchivePageResponseBody {
    membership(ctx, listId)
    val archived = items.values.filter { it.listId == listId && it.archivedAt != null }
        .sortedWith(compareByDescending<Item> { it.archivedAt }.thenBy { it.id })
    val from = cursor?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    val next = (from + ARCHIVE_PAGE).takeIf { it < archived.size }?.toString()
    return ArchivePageResponseBody(archived.drop(from).take(ARCHIVE_PAGE).map(::itemBody), next)
}

private fun Store.nextItemKey(listId: String) =
    OrderingKeyGenerator.next(items.values.filter { it.listId == listId }.maxOfOrNull { it.orderingKey })

private fun Store.touch(ctx: Ctx, item: Item) {
    item.updatedAt = serverNow()
    ctx.itemChanged(item.listId, item.id)
}

// ─── Writing ───

/** Creates the item with the client's id; a create for an existing id returns the item as it is. */
internal fun Store.createItem(ctx: Ctx, listId: String, b: CreateTodoItemRequestBody, at: Instant): Item {
    b.id?.let { id -> if (id in items) return itemFor(ctx, id) }
    membership(ctx, listId)
    val item = Item(b.id ?: newId(), listId, serverNow()).apply {
        title = title(b.title)
        description = description(b.description)
        dueDate = b.dueDate
        dueTime = b.dueTime
        priority = b.priority
        assigneeIds = b.assigneeIds.distinct().filter { member(listId, it) != null }
        reminderOffset = b.reminderOffset ?: ctx.user.prefs.defaultReminderOffset
        repeat = b.repeat?.withSeries(newId())
        orderingKey = nextItemKey(listId)
        ITEM_FIELDS.forEach { changedAt[it] = at }
    }
    items[item.id] = item
    b.subitems.forEach { createSub(ctx, item.id, it.subitemId ?: newId(), it.title, at) }
    ctx.itemChanged(listId, item.id)
    return item
}

/**
 * Applies the keys of [patch] (explicit null clears), field by field: a field last written after [at]
 * is left alone. False when every key was stale.
 */
internal fun Store.patchItem(ctx: Ctx, itemId: String, patch: JsonObject, at: Instant): Boolean {
    val item = itemFor(ctx, itemId)
    val setters = mutableListOf<Pair<String, () -> Unit>>()
    var stale = 0
    for ((key, v) in patch) {
        val field = if (key == "assigneeId") "assigneeIds" else key
        if (field !in ITEM_FIELDS) continue
        if ((item.changedAt[field] ?: Instant.DISTANT_PAST) > at) {
            stale++
            continue
        }
        val set: () -> Unit = when (key) {
            "title" -> title(v.text()).let { { item.title = it } }
            "description" -> description(v.text()).let { { item.description = it } }
            "dueDate" -> v.text()?.let(LocalDate::parse).let { { item.dueDate = it } }
            "dueTime" -> v.text()?.let(LocalTime::parse).let { { item.dueTime = it } }
            "priority" -> v.text()?.let(Priority::valueOf).let { { item.priority = it } }
            "reminderOffset" -> (v.text()?.let(ReminderOffset::valueOf) ?: ReminderOffset.AT_DUE_TIME).let { { item.reminderOffset = it } }
            "assigneeId" -> listOfNotNull(v.text()).let { { item.assigneeIds = it.filter { u -> member(item.listId, u) != null } } }
            "assigneeIds" -> (if (v is JsonNull) emptyList() else v.jsonArray.mapNotNull { it.text() }).distinct()
                .let { { item.assigneeIds = it.filter { u -> member(item.listId, u) != null } } }
            "orderingKey" -> (v.text() ?: invalidRequest("orderingKey can't be null.")).let { { item.orderingKey = it } }
            else -> if (v is JsonNull) {
                { item.repeat = null; item.revealDate = null }
            } else {
                StubJson.decodeFromJsonElement(RepeatBody.serializer(), v).withSeries(item.repeat?.seriesId ?: newId())
                    .let { { item.repeat = it } }
            }
        }
        setters += field to set
    }
    if (setters.isEmpty()) return stale == 0
    setters.forEach { (field, set) -> set(); item.changedAt[field] = at }
    item.editedSinceSpawn = true
    touch(ctx, item)
    return true
}

/** Completes the item; a repeating one gets its next occurrence in the same list. */
internal fun Store.archive(ctx: Ctx, itemId: String, completedOn: LocalDate): Item {
    val item = itemFor(ctx, itemId)
    if (item.archivedAt != null) return item
    item.archivedAt = serverNow()
    touch(ctx, item)
    val rule = item.repeat ?: return item
    val due = nextDue(rule, item.dueDate, completedOn)
    val next = Item(newId(), item.listId, serverNow()).apply {
        title = item.title
        description = item.description
        dueDate = due
        dueTime = item.dueTime
        priority = item.priority
        assigneeIds = item.assigneeIds
        reminderOffset = item.reminderOffset
        repeat = rule
        revealDate = if (rule.revealLeadDays > 0) due.minus(rule.revealLeadDays, DateTimeUnit.DAY) else null
        orderingKey = nextItemKey(item.listId)
        spawnedBy = item.id
        ITEM_FIELDS.forEach { changedAt[it] = serverStamp() }
    }
    items[next.id] = next
    return item
}

/**
 * The next due date: FIXED steps from the previous due date, FLOATING from the completion day.
 * Weekly rules with weekdays take the next listed weekday in every n-th week; monthly rules with an
 * nth weekday take that weekday n months on.
 */
internal fun nextDue(rule: RepeatResponseBody, previousDue: LocalDate?, completedOn: LocalDate): LocalDate {
    val base = if (rule.schedule == Schedule.FIXED) previousDue ?: completedOn else completedOn
    val n = rule.intervalCount.coerceAtLeast(1)
    val nth = rule.nthWeekday
    return when {
        rule.intervalUnit == IntervalUnit.WEEKS && rule.weekdays.isNotEmpty() -> {
            val weekStart = base.minus(base.dayOfWeek.ordinal, DateTimeUnit.DAY)
            generateSequence(base.plus(1, DateTimeUnit.DAY)) { it.plus(1, DateTimeUnit.DAY) }
                .first { (weekStart.daysUntil(it) / 7) % n == 0 && it.dayOfWeek in rule.weekdays }
        }
        rule.intervalUnit == IntervalUnit.MONTHS && nth != null ->
            nthWeekday(base.minus(base.day - 1, DateTimeUnit.DAY).plus(n, DateTimeUnit.MONTH), nth)
        else -> base.plus(
            n,
            when (rule.intervalUnit) {
                IntervalUnit.DAYS -> DateTimeUnit.DAY
                IntervalUnit.WEEKS -> DateTimeUnit.WEEK
                IntervalUnit.MONTHS -> DateTimeUnit.MONTH
                IntervalUnit.YEARS -> DateTimeUnit.YEAR
            },
        )
    }
}

private fun nthWeekday(firstOfMonth: LocalDate, nth: NthWeekdayBody): LocalDate {
    if (nth.week == WeekOfMonth.LAST) {
        val last = firstOfMonth.plus(1, DateTimeUnit.MONTH).minus(1, DateTimeUnit.DAY)
        return last.minus((last.dayOfWeek.ordinal - nth.weekday.ordinal + 7) % 7, DateTimeUnit.DAY)
    }
    val first = firstOfMonth.plus((nth.weekday.ordinal - firstOfMonth.dayOfWeek.ordinal + 7) % 7, DateTimeUnit.DAY)
    return first.plus(7 * nth.week.ordinal, DateTimeUnit.DAY)
}

/** The still active occurrence that archiving [item] made. */
private fun Store.takenBack(item: Item) = items.values.find { it.spawnedBy == item.id && it.archivedAt == null }

internal fun Store.restorePreview(ctx: Ctx, itemId: String): RestorePreviewResponseBody {
    val back = takenBack(itemFor(ctx, itemId)) ?: return RestorePreviewResponseBody()
    return RestorePreviewResponseBody(TakenBackInstanceBody(back.id, back.dueDate), back.editedSinceSpawn)
}

internal fun Store.restore(ctx: Ctx, itemId: String): Item {
    val item = itemFor(ctx, itemId)
    if (item.archivedAt == null) return item
    takenBack(item)?.let { back ->
        removeItemData(back)
        ctx.itemChanged(back.listId, back.id)
    }
    item.archivedAt = null
    touch(ctx, item)
    return item
}

internal fun Store.deleteItem(ctx: Ctx, itemId: String) {
    val item = itemFor(ctx, itemId)
    removeItemData(item)
    ctx.itemChanged(item.listId, item.id)
}

/** Moves the item, and its series, to the end of [targetListId]. */
internal fun Store.move(ctx: Ctx, itemId: String, targetListId: String): Item {
    val item = itemFor(ctx, itemId)
    membership(ctx, targetListId)
    val from = item.listId
    if (from == targetListId) return item
    val series = item.repeat?.seriesId
    val moving = items.values.filter { it !== item && it.listId == from && series != null && it.repeat?.seriesId == series } + item
    for (i in moving) {
        i.orderingKey = nextItemKey(targetListId)
        i.listId = targetListId
        i.assigneeIds = i.assigneeIds.filter { member(targetListId, it) != null }
        i.updatedAt = serverNow()
    }
    ctx.itemChanged(from, item.id)
    ctx.itemChanged(targetListId, item.id)
    return item
}

/** New ordering keys for every active item: by due date (undated last) or by priority (none last). */
internal fun Store.resort(ctx: Ctx, listId: String, criterion: ResortCriterion): List<TodoItemResponseBody> {
    membership(ctx, listId)
    val active = activeItems(listId)
    val sorted = when (criterion) {
        ResortCriterion.DUE_DATE -> active.sortedWith(compareBy<Item, LocalDate?>(nullsLast()) { it.dueDate }.thenBy(nullsLast()) { it.dueTime })
        ResortCriterion.PRIORITY -> active.sortedByDescending { it.priority?.ordinal ?: -1 }
    }
    var key: String? = null
    val at = serverStamp()
    for (item in sorted) {
        key = OrderingKeyGenerator.next(key)
        item.orderingKey = key
        item.changedAt["orderingKey"] = at
        item.updatedAt = at
    }
    ctx.itemChanged(listId, null)
    return sorted.map(::itemBody)
}

internal fun Store.publicLink(ctx: Ctx, itemId: String): PublicLinkResponseBody {
    val item = itemFor(ctx, itemId)
    val token = item.publicLinkToken ?: randomToken(12).also {
        item.publicLinkToken = it
        touch(ctx, item)
    }
    return PublicLinkResponseBody(token, "${ctx.baseUrl}/s/$token")
}

internal fun Store.revokePublicLink(ctx: Ctx, itemId: String) {
    val item = itemFor(ctx, itemId)
    if (item.publicLinkToken == null) return
    item.publicLinkToken = null
    touch(ctx, item)
}

// ─── Subitems ───

internal fun Store.subsOf(itemId: String) = subs.values.filter { it.todoItemId == itemId }.sortedWith(compareBy({ it.orderingKey }, { it.id }))

internal fun Store.listSubs(ctx: Ctx, itemId: String) = subsOf(itemFor(ctx, itemId).id).map(::subBody)

private fun Store.subFor(ctx: Ctx, itemId: String, subId: String): Sub {
    val item = itemFor(ctx, itemId)
    return subs[subId]?.takeIf { it.todoItemId == item.id }
        ?: refuse(HttpStatusCode.NotFound, "SUBITEM_NOT_FOUND", "This subitem doesn't exist anymore.")
}

/** Creates the subitem with the client's id; a create for an existing id returns it as it is. */
internal fun Store.createSub(ctx: Ctx, itemId: String, subId: String, title: String, at: Instant): Sub {
    val item = itemFor(ctx, itemId)
    subs[subId]?.let { return subFor(ctx, item.id, it.id) }
    val key = OrderingKeyGenerator.next(subsOf(item.id).maxOfOrNull { it.orderingKey })
    val sub = Sub(subId, item.id, title(title), key, serverNow())
    SUB_FIELDS.forEach { sub.changedAt[it] = at }
    subs[subId] = sub
    touch(ctx, item)
    return sub
}

/** Same last-writer-wins rule as [patchItem]; false when every key was stale. */
internal fun Store.patchSub(ctx: Ctx, itemId: String, subId: String, patch: JsonObject, at: Instant): Boolean {
    val sub = subFor(ctx, itemId, subId)
    val fresh = patch.filterKeys { it in SUB_FIELDS && (sub.changedAt[it] ?: Instant.DISTANT_PAST) <= at }
    if (fresh.isEmpty()) return patch.keys.none { it in SUB_FIELDS }
    val newTitle = fresh["title"]?.let { title(it.text()) }
    val done = fresh["done"]?.jsonPrimitive?.boolean
    val key = fresh["orderingKey"]?.let { it.text() ?: invalidRequest("orderingKey can't be null.") }
    newTitle?.let { sub.title = it }
    done?.let { sub.done = it }
    key?.let { sub.orderingKey = it }
    fresh.keys.forEach { sub.changedAt[it] = at }
    sub.updatedAt = serverNow()
    touch(ctx, items.getValue(sub.todoItemId))
    return true
}

internal fun Store.deleteSub(ctx: Ctx, itemId: String, subId: String) {
    val sub = subFor(ctx, itemId, subId)
    subs.remove(sub.id)
    touch(ctx, items.getValue(sub.todoItemId))
}

// ─── Attachments and storage ───

private fun Store.usedBytes(userId: String) = attachments.values.filter { it.ownerId == userId }.sumOf { it.bytes.size.toLong() }

internal fun Store.addAttachment(ctx: Ctx, itemId: String, upload: Upload): Attachment {
    val item = itemFor(ctx, itemId)
    if (upload.bytes.size > MAX_ATTACHMENT_BYTES) {
        refuse(HttpStatusCode.PayloadTooLarge, "ATTACHMENT_TOO_LARGE", "An attachment can be at most 20 MB.")
    }
    if (attachments.values.count { it.todoItemId == item.id } >= MAX_ATTACHMENTS) {
        refuse(HttpStatusCode.Conflict, "TOO_MANY_ATTACHMENTS", "An item can have at most $MAX_ATTACHMENTS attachments.")
    }
    if (usedBytes(ctx.user.id) + upload.bytes.size > quotaBytes) {
        refuse(HttpStatusCode.PayloadTooLarge, "STORAGE_QUOTA_EXCEEDED", "Your storage is full. Delete some attachments to make room.")
    }
    val a = Attachment(newId(), item.id, upload.fileName, upload.contentType ?: "application/octet-stream", upload.bytes, ctx.user.id, serverNow())
    attachments[a.id] = a
    touch(ctx, item)
    return a
}

internal fun Store.attachmentFor(ctx: Ctx, itemId: String, attachmentId: String): Attachment {
    val item = itemFor(ctx, itemId)
    return attachments[attachmentId]?.takeIf { it.todoItemId == item.id }
        ?: refuse(HttpStatusCode.NotFound, "ATTACHMENT_NOT_FOUND", "This attachment doesn't exist anymore.")
}

internal fun Store.deleteAttachment(ctx: Ctx, itemId: String, attachmentId: String) {
    val a = attachmentFor(ctx, itemId, attachmentId)
    attachments.remove(a.id)
    touch(ctx, items.getValue(a.todoItemId))
}

/** The caller's uploads: bytes in all, per list, and the largest ones. */
internal fun Store.storage(ctx: Ctx): StorageResponseBody {
    val mine = attachments.values.filter { it.ownerId == ctx.user.id }
    val visible = mine.filter { a -> items[a.todoItemId]?.let { member(it.listId, ctx.user.id) } != null }
    val perList = visible.groupBy { items.getValue(it.todoItemId).listId }.map { (listId, atts) ->
        val l = lists.getValue(listId)
        ListStorageResponseBody(listId, l.name, l.emojiIcon, atts.sumOf { it.bytes.size.toLong() })
    }
    val largest = visible.sortedByDescending { it.bytes.size }.take(10).map { a ->
        val i = items.getValue(a.todoItemId)
        val l = lists.getValue(i.listId)
        LargeAttachmentResponseBody(a.id, a.fileName, a.bytes.size.toLong(), i.id, i.title, l.id, l.name, l.emojiIcon, i.archivedAt != null)
    }
    return StorageResponseBody(usedBytes(ctx.user.id), quotaBytes, perList.sortedByDescending { it.bytes }, largest)
}
