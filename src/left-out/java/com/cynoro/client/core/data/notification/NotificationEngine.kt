package com.cynoro.client.core.data.notification

import app.cash.sqldelight.coroutines.asFlow
import com.cynoro.client.core.data.repository.NotificationSettingsRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.InvitationEntity
import com.cynoro.client.core.database.SelectListsForUser
import com.cynoro.client.core.database.TodoItemEntity
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.NotificationEvent
import com.cynoro.client.core.model.NotificationTarget
import com.cynoro.client.core.model.TodoItemId
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.toInstant

/**
 * The local notification engine core: diffs the current set of notable conditions
 * against the `notified_key` ledger and posts notifications for the new ones.
 *
 * - **Exactly once.** Every detected condition is recorded in the ledger whether or
 *   not it was shown, so it isn't posted again on a later pass.
 * - **No backlog flood.** Until the account is [baselined][BASELINED_KEY], nothing is
 *   shown: a background pass does nothing, and a fresh-sync pass records the current
 *   conditions silently and takes the baseline.
 * - **Arrival supersedes per-item.** A new per-item event on a list that has just
 *   arrived is swallowed (its key still recorded); invitations are exempt.
 * - **Settings respected.** A per-category toggle gates *showing*, never recording.
 * - **Posting is delegated.** [NotificationPoster] decides how an event is shown.
 *
 * Covers the arrival of a list, a pending invitation, a reminder coming due, and an
 * assignment to the signed-in user. Removals fire nothing.
 */
public class NotificationEngine(
    private val database: CynoroDatabase,
    private val sessionManager: SessionManager,
    private val settings: NotificationSettingsRepository,
    private val poster: NotificationPoster,
    private val ioDispatcher: CoroutineDispatcher,
    private val clock: NotificationClock,
) {
    /**
     * Detects new notification conditions against the ledger and posts each one whose
     * category is enabled. A no-op when no one is signed in. While the account has not
     * been baselined, only a [freshSync] pass does anything: it records the current
     * conditions and takes the baseline without posting.
     */
    @OptIn(ExperimentalTime::class)
    public suspend fun run(freshSync: Boolean) {
        val me = signedInUser() ?: return

        // Covers every category, because the final filter in eventsToShow uses getValue and would
        // throw on a missing entry.
        val enabled = NotificationCategory.entries.associateWith { settings.isEnabled(it) }

        // Only detection runs on the IO dispatcher; posting happens back on the caller's context.
        val events = withContext(ioDispatcher) { detect(me, freshSync, enabled) }
        for (event in events) {
            poster.post(event)
        }
    }

    /**
     * The earliest future due moment among the signed-in user's items, or null when
     * there is none or due-date reminders are off. Items with a date but no time fall
     * due at [DATE_ONLY_REMINDER_TIME].
     */
    public suspend fun nextReminderAt(): Instant? {
        val me = signedInUser() ?: return null
        if (!settings.isEnabled(NotificationCategory.DUE_DATE_REMINDER)) return null
        // Captured once, so every item is compared against the same instant.
        val now = clock.now()
        return withContext(ioDispatcher) {
            database.todoItemsQueries.selectAll()
                .executeAsList()
                .filter { it.isForRecipient(me) }
                .mapNotNull { dueMoment(it.dueDate, it.dueTime) }
                .filter { it > now }
                .minOrNull()
        }
    }

    /**
     * The combined values are ignored and serve only as a trigger. mapLatest cancels a stale
     * recomputation, and distinctUntilChanged drops repeats of the same instant.
     */
    public fun observeNextReminder(): Flow<Instant?> = combine(
        database.todoItemsQueries.selectAll().asFlow(),
        settings.observeEnabled(),
        sessionManager.state,
    ) { _, _, _ -> Unit }
        .mapLatest { nextReminderAt() }
        .distinctUntilChanged()
        .flowOn(ioDispatcher)

    /** Diffs the current candidates against the ledger, records the change, and returns the events to show. */
    private fun detect(
        me: String,
        freshSync: Boolean,
        enabled: Map<NotificationCategory, Boolean>,
    ): List<NotificationEvent> {
        val baselined = database.settingsQueries
            .selectByKey(BASELINED_KEY).executeAsOneOrNull() != null
        // Before the baseline, a background pass leaves the ledger untouched, so the first fresh
        // sync sees the full backlog and records it silently.
        if (!baselined && !freshSync) return emptyList()

        val candidates = currentCandidates(me)
        val seen = database.notificationsQueries.selectAllNotifiedKeys()
            .executeAsList().toSet()

        val newKeys = candidates.keys - seen
        // Removals: prune ledger keys whose condition no longer holds, so it can be
        // announced fresh if it returns.
        val stale = seen - candidates.keys

        // Recording happens before filtering, so swallowed and disabled events are still marked
        // seen and never post later.
        record(stale, newKeys, takeBaseline = !baselined)

        return if (baselined) eventsToShow(newKeys, candidates, enabled) else emptyList()
    }

    /** Everything currently notable for [me], keyed by its ledger key. */
    @OptIn(ExperimentalTime::class)
    private fun currentCandidates(me: String): Map<String, Candidate> {
        val lists = database.membershipsQueries.selectListsForUser(me).executeAsList()
        val listNames = lists.associate { it.id to it.name }
        // Insertion order is kept, so events come out as lists, then invitations, then per-item
        // events. A repeated key overwrites the earlier candidate.
        val candidates = LinkedHashMap<String, Candidate>()
        for (list in lists) candidates.putCandidate(listArrived(list))
        for (invitation in database.invitationsQueries.selectAll().executeAsList()) {
            candidates.putCandidate(invited(invitation))
        }
        for (item in database.todoItemsQueries.selectAll().executeAsList()) {
            dueReminder(item, me, listNames)?.let { candidates.putCandidate(it) }
            assignment(item, me, listNames)?.let { candidates.putCandidate(it) }
        }
        return candidates
    }

    private fun listArrived(list: SelectListsForUser): Candidate =
        Candidate(list.id, null, "list:${list.id}")

    private fun invited(invite: InvitationEntity): Candidate = Candidate(
        invite.listId,
        NotificationEvent(
            key = "invite:${invite.id}",
            category = NotificationCategory.INVITATIONS,
            title = "Invited to a List",
            body = listOfNotNull(
                "${invite.listEmojiIcon} ${invite.listName}",
                invite.inviterName?.let { "from $it" },
            ).joinToString(" \u00b7 "),
            target = NotificationTarget.ShowInvitations,
        ),
    )

    private fun dueReminder(
        item: TodoItemEntity,
        me: String,
        listNames: Map<String, String>,
    ): Candidate? {
        val moment = dueMoment(item.dueDate, item.dueTime) ?: return null
        // Only moments already reached count; a future one becomes a candidate on the first pass
        // after the clock passes it.
        if (moment > clock.now() || !item.isForRecipient(me)) return null
        // The key embeds the due moment, so moving the due date or time yields a new key and a
        // fresh reminder, while the old key is pruned as stale.
        return Candidate(item.listId, event(item, "due:${item.id}:$moment",
            NotificationCategory.DUE_DATE_REMINDER, "Due now", listNames))
    }

    private fun assignment(
        item: TodoItemEntity,
        me: String,
        listNames: Map<String, String>,
    ): Candidate? =
        if (item.assigneeId != me) null
        else Candidate(item.listId, event(item, assignmentKey(item.id, item.seriesId),
            NotificationCategory.ASSIGNMENT, "Assigned to you", listNames))

    private fun event(
        item: TodoItemEntity,
        key: String,
        category: NotificationCategory,
        title: String,
        listNames: Map<String, String>,
    ) = NotificationEvent(
        key = key,
        category = category,
        title = title,
        body = "${item.title} in ${listNames[item.listId] ?: "a List"}",
        target = NotificationTarget.ShowTodoItem(ListId(item.listId), TodoItemId(item.id)),
    )

    /**
     * Applies the ledger changes and, on the first baselining pass, the
     * [BASELINED_KEY] marker in a single transaction.
     */
    private fun record(stale: Set<String>, newKeys: Set<String>, takeBaseline: Boolean) =
        database.transaction {
            for (key in stale) database.notificationsQueries.deleteNotifiedKey(key)
            for (key in newKeys) database.notificationsQueries.insertNotifiedKey(key)
            if (takeBaseline) {
                // Written in the same transaction as the ledger, so the baseline is taken only
                // together with the recorded keys.
                database.settingsQueries.upsert(BASELINED_KEY, "true")
            }
        }

    /**
     * The new events to show: per-item events on a newly arrived list are dropped
     * (invitations excepted), then disabled categories are filtered out.
     */
    private fun eventsToShow(
        newKeys: Set<String>,
        candidates: Map<String, Candidate>,
        enabled: Map<NotificationCategory, Boolean>,
    ): List<NotificationEvent> {
        // getValue cannot miss here, because newKeys is a subset of candidates.keys.
        val arrivedListIds = newKeys
            .filter { it.startsWith("list:") }
            .map { candidates.getValue(it).listId }
            .toSet()
        return newKeys
            .map { candidates.getValue(it) }
            .filter {
                // Keeps invitations and any event not on a just-arrived list. List-arrival
                // candidates have a null event and their own list is always in the arrived set, so
                // they only supersede and never post.
                !(it.event?.category != NotificationCategory.INVITATIONS &&
                    it.listId in arrivedListIds)
            }
            .mapNotNull { it.event }
            .filter { enabled.getValue(it.category) }
    }

    private fun signedInUser(): String? =
        (sessionManager.state.value as? SessionState.LoggedIn)?.userId?.value

    /**
     * Unassigned items count as meant for every member.
     */
    private fun TodoItemEntity.isForRecipient(me: String): Boolean =
        assigneeId == null || assigneeId == me

    @OptIn(ExperimentalTime::class)
    private fun dueMoment(date: LocalDate?, time: LocalTime?): Instant? =
        date?.let { LocalDateTime(it, time ?: DATE_ONLY_REMINDER_TIME).toInstant(clock.timeZone()) }

    private fun MutableMap<String, Candidate>.putCandidate(candidate: Candidate) {
        put(candidate.key, candidate)
    }

    /**
     * One detected condition: the [listId] it belongs to, its ledger [key], and the
     * [NotificationEvent] to post, if any. Without an explicit key, the event's key is used.
     */
    private class Candidate(
        val listId: String,
        val event: NotificationEvent?,
        val key: String = checkNotNull(event).key,
    )

    private companion object {
        val DATE_ONLY_REMINDER_TIME = LocalTime(9, 0)

        /** The `settings` key whose presence means this account has been baselined. */
        const val BASELINED_KEY: String = "notifications.baselined"
    }
}
