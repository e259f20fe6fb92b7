package com.cynoro.client.core.data.notification

import com.cynoro.client.core.data.home.homeTodoItems
import com.cynoro.client.core.data.repository.DailyDigestSettingsRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.DailyDigestSettings
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.NotificationEvent
import com.cynoro.client.core.model.NotificationTarget
import com.cynoro.client.core.model.PremiumStatus
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoList
import com.cynoro.client.core.model.UrgencyWeights
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.model.dueLabel
import com.cynoro.client.core.model.symbol
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/// How many items the digest shows.
const val DIGEST_SIZE = 5

/// The dedup id of the digest notification.
private const val DIGEST_KEY = "digest"

/// The items the digest shows: the home sorting and filtering, cut to the top [DIGEST_SIZE].
fun digestItems(
    items: List<TodoItem>,
    lists: List<TodoList>,
    me: UserId,
    settings: DailyDigestSettings,
    today: LocalDate,
    weights: UrgencyWeights,
): List<TodoItem> = homeTodoItems(
    items,
    lists,
    me,
    settings.sortMode,
    settings.onlyMine,
    today,
    weights,
).take(DIGEST_SIZE)

/// The digest notification, or null when there is nothing to list. One line per item: list
/// emoji and title, followed by the due label and the priority symbol when present.
fun digestEvent(
    items: List<TodoItem>,
    lists: List<TodoList>,
    now: LocalDateTime,
): NotificationEvent? {
    // An empty selection yields no notification rather than one titled "0 Items".
    if (items.isEmpty()) return null
    // With duplicate list ids the last list wins; items whose list is absent get no emoji.
    val emojiByList = lists.associate { it.id to it.emojiIcon }
    val body = items.joinToString("\n") { item ->
        val emoji = emojiByList[item.listId]
        // Emoji and title join with a space, then the rest with " · ". Example: emoji E, title
        // "Milk", label "Today", no priority gives "E Milk · Today".
        val parts = listOf(listOfNotNull(emoji, item.title).joinToString(" ")) + listOfNotNull(
            dueLabel(item.dueDate, item.dueTime, now)?.text,
            item.priority?.symbol(),
        )
        parts.joinToString(" · ")
    }
    val noun = if (items.size == 1) "Item" else "Items"
    return NotificationEvent(
        key = DIGEST_KEY,
        category = NotificationCategory.DAILY_DIGEST,
        title = "Your day: ${items.size} $noun",
        body = body,
        target = NotificationTarget.ShowHome,
    )
}

/// The next moment the digest is due: today at the configured local time while that is still
/// ahead, otherwise tomorrow at it.
fun nextDigestAt(time: LocalTime, now: Instant, zone: TimeZone): Instant {
    val today = now.toLocalDateTime(zone).date
    val todays = today.atTime(time).toInstant(zone)
    // Strict ">" means that at exactly the configured time this returns tomorrow, while
    // lastDigestAt returns today. Example: 08:00 setting, now 09:00 gives tomorrow 08:00.
    return if (todays > now) todays else today.plus(DatePeriod(days = 1)).atTime(time).toInstant(zone)
}

/// The most recent moment the digest was due: today at the configured local time when that has
/// already arrived, otherwise yesterday at it.
fun lastDigestAt(time: LocalTime, now: Instant, zone: TimeZone): Instant {
    val today = now.toLocalDateTime(zone).date
    val todays = today.atTime(time).toInstant(zone)
    // "<=" pairs with nextDigestAt's ">", so each moment counts as already due, never as both.
    return if (todays <= now) todays else today.minus(DatePeriod(days = 1)).atTime(time).toInstant(zone)
}

/**
 * A morning summary generated locally: when the daily-digest setting is on and the signed-in user
 * is Premium, one notification lists the tasks that qualify for that morning.
 *
 * The digest fires once, at — or as soon as possible after — the configured time, and never twice in
 * one day. When [postIfDue] runs within [MAX_LATENESS] of the configured moment it re-syncs first
 * (for at most [QUICK_SYNC]) so it reflects server-side changes. Past [MAX_LATENESS] the digest is
 * skipped rather than delivered stale.
 */
class DailyDigest(
    private val settings: DailyDigestSettingsRepository,
    private val premiumStatus: Flow<PremiumStatus?>,
    private val todoItems: TodoItemRepository,
    private val lists: ListRepository,
    private val preferences: PreferencesRepository,
    private val sessionManager: SessionManager,
    private val database: CynoroDatabase,
    private val poster: NotificationPoster,
    private val clock: NotificationClock,
    private val ioDispatcher: CoroutineDispatcher,
    private val refresh: suspend () -> Unit,
) {
    /**
     * Emits the next instant the digest may fire, or `null` when it cannot fire (signed out, the
     * setting is off, or not Premium).
     */
    fun observeNextAt(): Flow<Instant?> =
        combine(
            settings.observe(),
            premiumStatus,
            sessionManager.state,
        ) { digest, status, session ->
            val on = session is SessionState.LoggedIn && digest.enabled && status?.isPremium == true
            // The current time is read only when one of the three flows emits, so the emitted
            // instant is not recomputed as time passes.
            if (on) nextDigestAt(digest.time, clock.now(), clock.timeZone()) else null
        }.distinctUntilChanged()

    /** The current [observeNextAt] once auth settles (never on the pre-restore `Loading`). */
    suspend fun nextAt(): Instant? {
        // Without this wait, a call during session restore would see Loading, which is not
        // LoggedIn, and report the feature as off.
        sessionManager.state.first { it !is SessionState.Loading }
        return observeNextAt().first()
    }

    /**
     * Posts today's digest if it is due, not already posted, and within the lateness budget: syncs
     * at most [QUICK_SYNC] so the digest reflects server-side changes but never stalls on a slow
     * connection. Idempotent within one day.
     */
    suspend fun postIfDue() {
        if (nextAt() == null) return // the feature is off (signed out / disabled / free)
        // The session may have changed since nextAt; a state that is no longer LoggedIn ends here.
        val me = (sessionManager.state.value as? SessionState.LoggedIn)?.userId ?: return
        val digest = settings.observe().first()
        val now = clock.now()
        val zone = clock.timeZone()
        // The day comes from the scheduled moment, not from now. With scheduled at 23:55 and now
        // at 00:05, the digest is 10 minutes late and belongs to the previous day. With scheduled
        // at 08:00 and now at 08:16, it is 16 minutes late and is skipped.
        val scheduled = lastDigestAt(digest.time, now, zone)
        val scheduledDay = scheduled.toLocalDateTime(zone).date
        // Past the lateness budget the morning has moved on: skip instead of posting stale.
        if (now - scheduled > MAX_LATENESS) return
        if (postedOn() == scheduledDay) return // already posted for this day
        // Sync at most as long as we can afford to postpone: on a dead link the timeout cancels the
        // refresh and we post from cache.
        withTimeoutOrNull(QUICK_SYNC) { refresh() }
        // Read after the refresh so synced changes are included.
        val cachedLists = lists.observeLists().first()
        val activeTodos = todoItems.observeAllActiveTodoItems().first()
        // Items are selected against now's date, which differs from scheduledDay when posting just
        // after midnight.
        val localNow = now.toLocalDateTime(zone)
        val weights = preferences.observeUrgencyWeights().first()
        val items = digestItems(activeTodos, cachedLists, me, digest, localNow.date, weights)
        // Mark the day before posting so a crash after marking can never post the digest twice.
        markPosted(scheduledDay)
        // When digestEvent yields null the day stays marked, so nothing else posts for that day.
        digestEvent(items, cachedLists, localNow)?.let { poster.post(it) }
    }

    private suspend fun postedOn(): LocalDate? = withContext(ioDispatcher) {
        // A missing or unparsable value reads as never posted.
        database.settingsQueries.selectByKey(POSTED_ON).executeAsOneOrNull()
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    }

    private suspend fun markPosted(day: LocalDate) = withContext(ioDispatcher) {
        // Stored as the ISO text that LocalDate.parse reads back.
        database.settingsQueries.upsert(POSTED_ON, day.toString())
    }

    private companion object {
        const val POSTED_ON = "digest.postedOn"

        /** How far past the configured time the digest still posts. */
        val MAX_LATENESS = 15.minutes

        /**
         * Freshness budget: when due, try to sync first, but never longer than this. A dead
         * connection costs at most this much before the digest posts from cache.
         */
        val QUICK_SYNC = 5.seconds
    }
}
