/*
 * Tests the rules behind offline sync using the real Koin graph. Changes made while the stub
 * server is stopped go into ChangeQueue, and ChangeSync.flush sends them once the server is back.
 * The tests inspect queue entries (change type, seq, notBefore), refusals emitted by ChangeSync,
 * the cache and the server's copy. Several tests race two operations, such as a flush across the
 * end of a hold or a refresh beside a write. They repeat the race so that a lost or stuck change
 * is more likely to show.
 */
package com.cynoro.client.core.data

import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.sync.ChangeQueue
import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.core.data.sync.Change
import com.cynoro.client.core.data.sync.OfflineStore
import com.cynoro.client.core.data.sync.QueuedChange
import com.cynoro.client.core.data.sync.TodoItemField
import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Schedule
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.network.ServerClock
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/** The rules the offline sync rests on: queue order, retry or drop, field conflicts, repeat refetch. */
class SyncRulesTest {

    @Test
    fun queuedChangesAreSentInTheOrderTheyWereMade() = withClient {
        val items = get<TodoItemRepository>()
        val listId = newList("Home")

        server.goOffline()
        // The server is offline, so the create with its "Step" subitem and both renames stay
        // queued.
        val id = items.createTodoItem(listId, TodoItemDraft("Draft"), listOf("Step")).getOrThrow()
        items.updateTodoItem(listId, id, TodoItemDraft("Second")).getOrThrow()
        items.updateTodoItem(listId, id, TodoItemDraft("Final")).getOrThrow()
        // The later rename replaced the earlier one; the rest keep the order they were made in.
        val queued = get<ChangeQueue>().all()
        assertEquals(
            listOf("CreateTodoItem", "CreateSubitem", "SetTodoItem"),
            queued.map { it.change::class.simpleName },
        )
        assertEquals(TodoItemField.Title("Final"), (queued.last().change as Change.SetTodoItem).field)
        // Comparing seq with a sorted copy shows that the queue returns entries in increasing seq
        // order. That is also the order flush sends them.
        assertEquals(queued.map { it.seq }.sorted(), queued.map { it.seq })

        server.comeBack()
        get<ChangeSync>().flush().getOrThrow()
        assertEquals(listOf("Final"), serverItems(listId).map { it.title })
        // The subitem is read straight from the network source, so it must have reached the server
        // attached to the item created before it.
        assertEquals(listOf("Step"), get<SubitemNetworkDataSource>().getSubitems(listId.value, id.value).map { it.title })
    }

    @Test
    fun unreachableChangesStayQueuedWhileRefusedOnesAreDroppedAndReverted() = withClient {
        val items = get<TodoItemRepository>()
        val changeSync = get<ChangeSync>()
        val listId = newList("Home")
        val kept = items.createTodoItem(listId, TodoItemDraft("Kept")).getOrThrow()
        val refused = items.createTodoItem(listId, TodoItemDraft("Refused")).getOrThrow()

        server.goOffline()
        items.updateTodoItem(listId, kept, TodoItemDraft("Kept, edited")).getOrThrow()
        // A blank title is an edit the server will refuse. The edit to "Kept" is one it will
        // accept.
        items.updateTodoItem(listId, refused, TodoItemDraft(" ")).getOrThrow()
        assertTrue(changeSync.flush().isFailure)
        // A flush that fails because the server is unreachable keeps both changes queued.
        assertEquals(2, changeSync.observePendingCount().first())

        server.comeBack()
        val refusals = coroutineScope {
            // Subscribing with UNDISPATCHED before the flush ensures the refusal emitted during
            // that flush is caught.
            val refusal = async(start = CoroutineStart.UNDISPATCHED) { changeSync.refusals.first() }
            changeSync.flush().getOrThrow()
            refusal.await()
        }
        assertEquals(1, refusals.count)
        assertEquals(0, changeSync.observePendingCount().first())
        assertEquals(setOf("Kept, edited", "Refused"), serverItems(listId).map { it.title }.toSet())
        // The refused change is dropped rather than retried, counted once, and the cache is
        // reverted to the server's title "Refused".
        assertEquals("Refused", cachedItem(refused)?.title)

        // Client errors are final, except 426 (update the app); server errors and no status code
        // from the server at all are retried.
        assertTrue(DataError.Rejected("TODO_ITEM_NOT_FOUND", "", 404).isPermanent)
        assertFalse(DataError.Rejected("UPDATE_REQUIRED", "", 426).isPermanent)
        assertFalse(DataError.Rejected("INTERNAL_ERROR", "", 503).isPermanent)
    }

    @Test
    fun fieldEditedOnBothSidesKeepsTheLaterEditAndOtherFieldsMerge() = withTwoUsers { ann, bob ->
        val listId = bob.newList("Shared")
        ann.join(bob, listId)
        val id = bob.get<TodoItemRepository>().createTodoItem(listId, TodoItemDraft("Paint")).getOrThrow()
        // ann refreshes so her cache holds bob's item before she edits it offline.
        ann.get<TodoItemRepository>().refresh(listId).getOrThrow()
        nextSecond()

        // Ann edits offline and quits; Bob renames the item later, while Ann is away.
        ann.server.goOffline()
        ann.get<TodoItemRepository>().updateTodoItem(listId, id, TodoItemDraft("Paint the fence", description = "white")).getOrThrow()
        // restart() reuses the same folder, so ann's queued edit survives the quit and is sent by
        // the new client.
        ann.restart().use { annAgain ->
            ann.server.comeBack()
            nextSecond()
            bob.get<TodoItemRepository>().updateTodoItem(listId, id, TodoItemDraft("Paint the shed")).getOrThrow()
            // Bob's first request after the restart may find its kept-alive connection gone and
            // queue the edit instead; make sure it has reached the server.
            bob.get<ChangeSync>().flush().getOrThrow()

            // The flush sends ann's older title edit together with her description. The server
            // keeps bob's later title and takes ann's description, and the cache follows.
            annAgain.get<ChangeSync>().flush().getOrThrow()

            val merged = annAgain.cachedItem(id)!!
            assertEquals("Paint the shed" to "white", merged.title to merged.description)
            assertEquals("Paint the shed" to "white", bob.serverItems(listId).single().let { it.title to it.description })
        }
    }

    @Test
    fun archivingARepeatingItemRefetchesItsNextOccurrence() = withClient {
        val items = get<TodoItemRepository>()
        val listId = newList("Chores")
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // The item repeats daily on a FIXED schedule and is due today, so archiving it should
        // bring up the next occurrence.
        val daily = Repeat(intervalCount = 1, intervalUnit = IntervalUnit.DAYS, schedule = Schedule.FIXED)
        val id = items.createTodoItem(listId, TodoItemDraft("Water plants", dueDate = today, repeat = daily)).getOrThrow()

        items.requestArchive(listId, id)

        val next = eventually(read = { items.observeActiveTodoItems(listId).first() }) { it.isNotEmpty() }.single()
        assertEquals("Water plants", next.title)
        // The next occurrence has a new id and a due date after today. The empty queue then shows
        // nothing was left unsent after the refetch.
        assertTrue(next.id != id && next.dueDate!! > today)
        assertEquals(daily.intervalUnit, next.repeat?.intervalUnit)
        assertEquals(emptyList(), get<ChangeQueue>().all())
    }

    @Test
    fun heldChangeIsSentOnceItsHoldEndsThoughAFlushRunsAcrossTheRelease() = withClient {
        val listId = newList("Home")
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // Five rounds make it more likely that one flush is running exactly when a hold ends.
        repeat(5) {
            val id = get<TodoItemRepository>().createTodoItem(listId, TodoItemDraft("Call mum")).getOrThrow()
            // The archive is held for 300 ms. notBefore is the time before which flush must not
            // send it.
            get<OfflineStore>().submit(Change.ArchiveTodoItem(listId.value, id.value, today), holdFor = 300.milliseconds)
            // single() holds because each round waits until the queue is empty before the next
            // round submits.
            val release = get<ChangeQueue>().all().single().notBefore!!
            // Flushes run back to back until the hold ends, so one of them is under way at the release.
            while (get<ServerClock>().now() < release) get<ChangeSync>().flush()
            // Once the hold ends, the change must leave the queue within 3 s, even though a flush
            // was under way at the release.
            eventually<List<QueuedChange>>(timeout = 3.seconds, read = { get<ChangeQueue>().all() }) { it.isEmpty() }
        }
        // All five archives reached the server, so the list has no active items.
        assertEquals(emptyList(), serverItems(listId))
    }

    @Test
    fun refreshDuringAPreferenceChangeKeepsTheChange() = withClient {
        val preferences = get<PreferencesRepository>()
        repeat(10) {
            // Even rounds set HOURS_1 and odd rounds set DAYS_1. For example, round 3 sets DAYS_1,
            // so every round changes the value.
            val offset = if (it % 2 == 0) ReminderOffset.HOURS_1 else ReminderOffset.DAYS_1
            coroutineScope {
                launch { preferences.setDefaultReminderOffset(offset).getOrThrow() }
                launch { preferences.refresh().getOrThrow() }
            }
            // When the write and the refresh have both finished, the cache must hold the value
            // just set. A refresh that overwrote it with the older value would fail this check.
            assertEquals(offset, preferences.observeDefaultReminderOffset().first())
        }
    }
}
