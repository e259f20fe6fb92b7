package com.cynoro.client.core.data.notification

import app.cash.sqldelight.coroutines.asFlow
import com.cynoro.client.core.data.repository.NotificationSettingsRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.sync.ChangeQueue
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.InvitationEntity
import com.cynoro.client.core.database.SelectListsForUser
import com.cynoro.client.core.database.TodoItemEntity
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.NotificationEvent
import com.cynoro.client.core.model.NotificationTarget
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.TodoItemId
import kotlin.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.toInstant

/**
 * Decides which in-app notifications to post, and posts them.
 *
 * One [run] call is a single detection pass: work out which notifiable facts are true now,
 * diff them against the set already notified, post the new ones, and withdraw the stale
 * reminders. Reminders are detected from the per-item [ReminderOffset], the assignment
 * notification from the logged-in user's assignments, and the invitation notifications from
 * the cached invitations.
 *
 * **Baseline on first run.** Until [BASELINED_KEY] is set, only a pass coming from a fresh
 * sync does anything: it records every currently true key *without posting* and then sets the
 * baseline. Later passes post only the keys that are new since the last pass.
 */
class NotificationEngine(
    private val database: CynoroDatabase,
    private val sessionManager: SessionManager,
    private val settings: NotificationSettingsRepository,
    private val poster: NotificationPoster,
    private val changeQueue: ChangeQueue,
    private val ioDispatcher: CoroutineDispatcher,
    private val clock: NotificationClock,
) {
    /**
     * Serializes passes, so two overlapping runs cannot both diff against the same notified set
     * and post or record the same key twice.
     */
    private val passes = Mutex()

    /**
     * Runs one detection pass: synthesize the notifiable facts from the current caches, diff
     * them against what is already notified, record the stale keys as removed and the new
     * ones as notified, withdraw the stale reminders and post the new events.
     *
     * [freshSync] marks the call as coming from a fresh sync — the only kind of pass that may
     * take the initial baseline.
     */
    suspend fun run(freshSync: Boolean) = passes.withLock {
        // Without a session the pass does nothing and records nothing.
        val me = signedInUser() ?: return@withLock
        // Suspend reads are done up front so the detection itself can run as plain code.
        val enabled = NotificationCategory.entries.associateWith { settings.isEnabled(it) }
        // Read before leaving for ioDispatcher because both reads suspend; archived ids that are
        // still undoable do not count as completed.
        val completed = completedItemIds()
        // The blocking queries and the recording transaction run on ioDispatcher.
        val pass = withContext(ioDispatcher) { detect(me, freshSync, enabled, completed) }
        // Withdraw stale reminders before posting the new events.
        pass.withdrawn.forEach { poster.withdraw(it) }
        pass.shown.forEach { poster.post(it) }
    }

    /**
     * The soonest upcoming reminder, for scheduling the late-reminder pass.
     *
     * Returns null when no user is signed in, when the reminder category is disabled, and
     * whenever no reminder lies in the future (none pending, or every reminder time has
     * already passed).
     */
    suspend fun nextReminderAt(): Instant? {
        val me = signedInUser() ?: return null
        if (!settings.isEnabled(NotificationCategory.DUE_DATE_REMINDER)) return null
        // Read once, so every reminder is compared against the same instant.
        val now = clock.now()
        return withContext(ioDispatcher) {
            // Two cache reads, no transaction.
            val assignees = assigneesByItem()
            val items = database.todoItemsQueries.selectAll().executeAsList()
            items
                .filter { item -> isForRecipient(assignees[item.id] ?: emptySet(), me) }
                .mapNotNull(::reminderMoment)
                .filter { it > now }
                .minOrNull()
        }
    }

    /**
     * The soonest upcoming reminder, re-read whenever the cached items or assignees, the
     * notification settings or the session change.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeNextReminder(): Flow<Instant?> = combine(
        database.todoItemsQueries.selectAll().asFlow(),
        database.todoItemAssigneesQueries.selectAll().asFlow(),
        settings.observeEnabled(),
        sessionManager.state,
    ) { _, _, _, _ -> }
        .mapLatest { nextReminderAt() }
        .distinctUntilChanged()
        .flowOn(ioDispatcher)

    /**
     * Emits whenever the cached items or their assignees change, or the queued archived and
     * undoable sets change.
     *
     * The emissions deliberately carry no payload.
     */
    fun observeCacheChanges(): Flow<Unit> = combine(
        database.todoItemsQueries.selectAll().asFlow(),
        database.todoItemAssigneesQueries.selectAll().asFlow(),
        changeQueue.observeArchived(),
        changeQueue.observeUndoable(),
    ) { _, _, _, _ -> }

    /** Archived item ids, minus those that are still undoable. */
    private suspend fun completedItemIds(): Set<String> = changeQueue.observeArchived().first() -
        changeQueue.observeUndoable().first()

    private fun detect(
        me: String,
        freshSync: Boolean,
        enabled: Map<NotificationCategory, Boolean>,
        completed: Set<String>,
    ): Pass {
        // Only the row's presence counts; the stored value is never read.
        val baselined = database.settingsQueries.selectByKey(BASELINED_KEY)
            .executeAsOneOrNull() != null

        // Without a baseline, only a fresh sync may take one.
        if (!baselined && !freshSync) return Pass(shown = emptyList(), withdrawn = emptyList())

        val current = currentCandidates(me, completed)
        val notified = database.notificationsQueries.selectAllNotifiedKeys().executeAsList().toSet()
        // Plain set difference. Notified {a, b} and current {b, c} give new {c} and withdrawn {a};
        // b stays untouched and is not posted again.
        val newKeys = current.keys - notified
        val withdrawn = notified - current.keys

        // Keys are recorded before anything is posted, so an event whose post fails is not offered
        // again by a later pass. The baseline pass records too; claimBaseline is only set while no
        // baseline exists yet.
        record(withdrawn, newKeys, claimBaseline = !baselined)
        // The baseline pass records every current key without posting any.
        val shown = when (baselined) {
            true -> eventsToShow(newKeys, current, enabled)
            false -> emptyList()
        }
        // Only reminders are withdrawn from the shade.
        val forgotten = withdrawn.filter(::isReminderKey)
        return Pass(shown = shown, withdrawn = forgotten)
    }

    /**
     * Every fact that is true right now, keyed by a stable natural key.
     *
     * A snapshot of the whole current set, not an increment since the last run.
     */
    private fun currentCandidates(me: String, completed: Set<String>): Map<String, Candidate> {
        val lists = database.membershipsQueries.selectListsForUser(me).executeAsList()
        // List names by id, for the notification bodies.
        val listNames = lists.associate { it.id to it.name }

        // Insertion order is kept (lists, then invitations, then each item's reminder and
        // assignment), and posting follows it, since the diff and eventsToShow keep this order.
        val candidates = LinkedHashMap<String, Candidate>()

        fun put(candidate: Candidate) {
            // A repeated key replaces the earlier candidate but keeps its original position.
            candidates[candidate.key] = candidate
        }

        for (list in lists) put(listArrived(list))

        for (invitation in database.invitationsQueries.selectAll().executeAsList()) {
            put(invited(invitation))
        }

        // Completed items get no reminder, but still count for assignments.
        val assignees = assigneesByItem()
        for (item in database.todoItemsQueries.selectAll().executeAsList()) {
            val itemAssignees = assignees[item.id] ?: emptySet()
            // Completed means archived and no longer undoable; such items lose their reminder but
            // keep their assignment.
            if (item.id !in completed) dueReminder(item, itemAssignees, me, listNames)?.let(::put)
            assignment(item, itemAssignees, me, listNames)?.let(::put)
        }

        return candidates
    }

    /**
     * The "list:" prefix is what eventsToShow matches to find Lists that arrived in this pass;
     * both must stay in sync.
     */
    private fun listArrived(list: SelectListsForUser): Candidate = Candidate(
        listId = list.id,
        key = "list:${list.id}",
        event = null, // an arriving List is tracked, but has no notification of its own
    )

    /**
     * The body is the List icon and name, then " · from " and the inviter name when one is known.
     */
    private fun invited(invitation: InvitationEntity): Candidate = Candidate(
        listId = invitation.listId,
        key = "invite:${invitation.id}",
        event = NotificationEvent(
            key = "invite:${invitation.id}",
            category = NotificationCategory.INVITATIONS,
            title = "Invited to a List",
            body = listOfNotNull(
                "${invitation.listEmojiIcon} ${invitation.listName}",
                invitation.inviterName?.let { "from $it" },
            ).joinToString(separator = " \u00b7 "),
            target = NotificationTarget.ShowInvitations,
        ),
    )

    private fun dueReminder(
        item: TodoItemEntity,
        assignees: Set<String>,
        me: String,
        listNames: Map<String, String>,
    ): Candidate? {
        val remindAt = reminderMoment(item) ?: return null
        val now = clock.now()
        // A reminder only becomes a candidate once its moment has passed. Future ones are left to
        // nextReminderAt, which schedules the next pass.
        if (remindAt > now || !isForRecipient(assignees, me)) return null
        // A reminder reads as "due" once its due moment has arrived, including when the item
        // is due exactly now.
        val dueMoment = dueMoment(item.dueDate, item.dueTime)
        val due = dueMoment == null || dueMoment <= now
        val title = if (due) reminderTitle(ReminderOffset.AT_DUE_TIME) else reminderTitle(item.reminderOffset)
        // The key holds the reminder moment, so moving the due date or offset withdraws the old
        // reminder and posts a new one. A title that later switches to "due" keeps the same key
        // and is not reposted.
        return Candidate(
            listId = item.listId,
            key = reminderKey(item.id, remindAt),
            event = event(item, reminderKey(item.id, remindAt), NotificationCategory.DUE_DATE_REMINDER, title, listNames),
        )
    }

    /** An assignment candidate when the logged-in user is among the item's assignees. */
    private fun assignment(
        item: TodoItemEntity,
        assignees: Set<String>,
        me: String,
        listNames: Map<String, String>,
    ): Candidate? {
        // Only explicit assignment counts here, whereas reminders also cover unassigned items.
        if (me !in assignees) return null
        val key = assignmentKey(item.id, item.seriesId)
        return Candidate(
            listId = item.listId,
            key = key,
            event = event(
                item = item,
                key = key,
                category = NotificationCategory.ASSIGNMENT,
                title = "Assigned to you",
                listNames = listNames,
            ),
        )
    }

    private fun event(
        item: TodoItemEntity,
        key: String,
        category: NotificationCategory,
        title: String,
        listNames: Map<String, String>,
    ): NotificationEvent = NotificationEvent(
        key = key,
        category = category,
        title = title,
        body = "${item.title} in ${listNames[item.listId] ?: "a List"}",
        target = NotificationTarget.ShowTodoItem(listId = ListId(item.listId), todoItemId = TodoItemId(item.id)),
    )

    private fun record(withdrawn: Set<String>, newKeys: Set<String>, claimBaseline: Boolean) =
        database.transaction {
            // Drop the withdrawn keys, record the new ones, then stamp the baseline, all in
            // one transaction.
            withdrawn.forEach(database.notificationsQueries::deleteNotifiedKey)
            newKeys.forEach(database.notificationsQueries::insertNotifiedKey)
            if (claimBaseline) {
                // Stamped in the same transaction as the keys, so the baseline is never set
                // without the keys it covers.
                database.settingsQueries.upsert(BASELINED_KEY, "true")
            }
        }

    /**
     * Which of the newly true candidates to actually banner.
     *
     * Items of a List that arrived in this same pass are not announced; only invitations are,
     * and only in enabled categories.
     */
    private fun eventsToShow(
        newKeys: Set<String>,
        current: Map<String, Candidate>,
        enabled: Map<NotificationCategory, Boolean>,
    ): List<NotificationEvent> {
        // Cannot throw, since every new key comes from current.keys.
        val candidates = newKeys.map(current::getValue)
        val arrivedListIds = candidates
            .filter { it.key.startsWith("list:") }
            .map(Candidate::listId)
            .toSet()
        // List-arrival candidates carry no event and drop out at mapNotNull. Invitations to a List
        // that arrived in the same pass are still shown. The enablement lookup cannot miss,
        // because run fills it from every category.
        return candidates
            .filterNot { candidate ->
                // Everything but invitations is skipped for Lists that arrived in this pass.
                candidate.event?.category != NotificationCategory.INVITATIONS &&
                    candidate.listId in arrivedListIds
            }
            .mapNotNull(Candidate::event)
            // The category enablement was read once at the start of [run].
            .filter { enabled.getValue(it.category) }
    }

    /** The logged-in user's id, or null when no session is established. */
    private fun signedInUser(): String? = (sessionManager.state.value as? SessionState.LoggedIn)?.userId?.value

    /** An item is for the user when unassigned or assigned to them. */
    private fun isForRecipient(assignees: Set<String>, me: String): Boolean =
        assignees.isEmpty() || me in assignees

    /**
     * Duplicate assignee rows collapse into one entry per user.
     */
    private fun assigneesByItem(): Map<String, Set<String>> = database.todoItemAssigneesQueries.selectAll()
        .executeAsList()
        .groupBy({ it.todoItemId }, { it.userId })
        .mapValues { (_, userIds) -> userIds.toSet() }

    /**
     * The instant a due date/time falls at. Date-only items fall at [DATE_ONLY_REMINDER_TIME]
     * in the clock's time zone.
     */
    private fun dueMoment(date: LocalDate?, time: LocalTime?): Instant? {
        if (date == null) return null
        // A date-only item falls at 09:00 local time on its date; the zone is read from the clock
        // on every call.
        return LocalDateTime(date, time ?: DATE_ONLY_REMINDER_TIME).toInstant(clock.timeZone())
    }

    /** Due moment minus the item's offset; null for un-dated items and offsets without a lead time. */
    private fun reminderMoment(item: TodoItemEntity): Instant? {
        // Offsets without a lead time never produce a reminder.
        val lead = item.reminderOffset.before ?: return null
        return dueMoment(item.dueDate, item.dueTime)?.minus(lead)
    }

    /** A notifiable fact: the List it touches, its key, and the event to post, if any. */
    private class Candidate(
        val listId: String,
        val key: String,
        val event: NotificationEvent?,
    )

    /** One detection pass's output: the events to banner, and the stale reminder keys to withdraw. */
    private class Pass(
        val shown: List<NotificationEvent>,
        val withdrawn: List<String>,
    )

    private companion object {
        /** Settings key that is set once the first baseline has been recorded. */
        const val BASELINED_KEY = "notifications.baselined"

        val DATE_ONLY_REMINDER_TIME = kotlinx.datetime.LocalTime(9, 0)
    }
}
