/*
 * Runs the desktop reminder timer and sync runtime inside a real app client against a test server,
 * recording toasts in RecordingNotifier instead of showing them. withSignedUpApp creates the
 * server, signs up an account and passes the recorder to each test. dueItem syncs a new list and
 * then adds an item whose reminder falls at its due time. Each test starts the component it
 * checks, then polls with eventually until the expected toast, item state or list appears, since
 * timers and sync run asynchronously.
 */
package com.cynoro.client.desktop

import com.cynoro.client.RecordingNotifier
import com.cynoro.client.appClient
import com.cynoro.client.core.data.TestClient
import com.cynoro.client.core.data.TestServer
import com.cynoro.client.core.data.eventually
import com.cynoro.client.core.data.newList
import com.cynoro.client.core.data.notification.NotificationClock
import com.cynoro.client.core.data.notification.NotificationTapRouter
import com.cynoro.client.core.data.premium.PremiumRepository
import com.cynoro.client.core.data.repository.DailyDigestSettingsRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.sync.FullSync
import com.cynoro.client.core.data.sync.LiveUpdates
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.NotificationTarget
import com.cynoro.client.core.model.PremiumKind
import com.cynoro.client.core.model.PremiumPlan
import com.cynoro.client.core.model.PremiumStatus
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.TodoList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalTime
import kotlinx.datetime.toLocalDateTime
import org.koin.dsl.module

/** The desktop runtime as desktopModule builds it and Main starts it. */
class DesktopRuntimeTest {

    /**
     * Complete makes the item vanish and shows a Completed toast, and that toast's Undo restores
     * the item to its original list.
     */
    @Test
    fun aDueReminderIsCompletedAndUndoneFromItsToast() = withSignedUpApp { notifier ->
        val (listId, itemId) = dueItem("Call the plumber")
        val items = get<TodoItemRepository>()

        get<DesktopReminderTimer>().start()

        // shown holds pairs whose second part is the toast; taking the last match picks the most
        // recent reminder for this title.
        val reminder = eventually(read = { notifier.shown.toList() }) { shown -> shown.any { it.second.isReminderFor("Call the plumber") } }
            .last { it.second.isReminderFor("Call the plumber") }.second
        reminder.buttons.single { it.label == "Complete" }.onClick()

        // Completion shows up as observeTodoItem no longer returning the item, not as a done flag.
        eventually(read = { items.observeTodoItem(itemId).first() }) { it == null }
        val completed = eventually(read = { notifier.shown.map { it.second } }) { shown -> shown.any { it.title == "Completed" } }
            .last { it.title == "Completed" }
        completed.buttons.single { it.label == "Undo" }.onClick()

        eventually(read = { items.observeTodoItem(itemId).first() }) { it?.listId == listId }
        // Undo brings the reminder back, quietly.
        eventually<List<DesktopNotification>>(read = { notifier.shown.map { it.second } }) { shown -> shown.any { it.isReminderFor("Call the plumber") && it.silent } }
    }

    /**
     * Two reminders three seconds apart check that the timer schedules the second by its own due
     * moment.
     */
    @Test
    fun eachReminderFiresAtItsOwnMoment() = withSignedUpApp { notifier ->
        dueItem("Water the plants", dueIn = 3.seconds)
        dueItem("Feed the cat", dueIn = 6.seconds)
        get<DesktopReminderTimer>().start()

        // Nothing writes the item tables after the first toast, and the second still comes.
        eventually<List<DesktopNotification>>(read = { notifier.shown.map { it.second } }) { shown -> shown.any { it.isReminderFor("Feed the cat") } }
    }

    /**
     * Clicking the toast body does not navigate directly; it hands the target to
     * NotificationTapRouter, whose pending value is checked.
     */
    @Test
    fun clickingANotificationOpensItsTarget() = withSignedUpApp { notifier ->
        val (listId, itemId) = dueItem("Renew passport")
        get<DesktopReminderTimer>().start()

        val reminder = eventually(read = { notifier.shown.toList() }) { shown -> shown.any { it.second.isReminderFor("Renew passport") } }
            .last { it.second.isReminderFor("Renew passport") }.second
        reminder.onClick()

        // AppShell's OpenTappedNotifications opens what the router holds.
        assertEquals(NotificationTarget.ShowTodoItem(listId, itemId), get<NotificationTapRouter>().pending.value)
    }

    /**
     * The digest needs Premium, so this test overrides PremiumRepository.
     */
    @Test
    fun theDailyDigestIsPostedWhenItIsDue() = withSignedUpApp(premium = true) { notifier ->
        dueItem("Pay rent")
        val clock = get<NotificationClock>()
        // The digest time is set about three seconds ahead in the clock's own time zone, with
        // seconds kept, so it falls due shortly after the timer starts.
        val inAMoment = (clock.now() + 3.seconds).toLocalDateTime(clock.timeZone()).time
        get<DailyDigestSettingsRepository>().update {
            it.copy(enabled = true, time = LocalTime(inAMoment.hour, inAMoment.minute, inAMoment.second))
        }

        get<DesktopReminderTimer>().start()

        val digest = eventually(read = { notifier.shown.toList() }) { shown -> shown.any { it.first == "digest" } }
            .last { it.first == "digest" }.second
        // Only one item exists, so the title counts 1 Item and the body has a single line.
        assertEquals("Your day: 1 Item", digest.title)
        assertTrue(digest.body.lines().single().startsWith("📋 Pay rent"))
    }

    /**
     * A list created through a second client on the same account must reach Ann's local lists from
     * start alone.
     */
    @Test
    fun syncRunsOnStart(): Unit = TestServer().use { server ->
        appClient(server).use { ann ->
            TestClient(server).use { elsewhere ->
                runBlocking {
                    ann.signUp("ann@example.com")
                    elsewhere.logIn("ann@example.com")
                    elsewhere.newList("Made elsewhere")

                    ann.get<DesktopSyncRuntime>().start()

                    eventually<List<TodoList>>(read = { ann.get<ListRepository>().observeLists().first() }) { lists -> lists.any { it.name == "Made elsewhere" } }
                }
            }
        }
    }

    /**
     * With live updates replaced by NeverConnected, only the focus handler can bring in the new
     * list.
     */
    @Test
    fun focusCatchesUpWhileThePushChannelIsDown(): Unit = TestServer().use { server ->
        val down = module { single<LiveUpdates> { NeverConnected() } }
        appClient(server, overrides = listOf(down)).use { ann ->
            TestClient(server).use { elsewhere ->
                runBlocking {
                    ann.signUp("ann@example.com")
                    elsewhere.logIn("ann@example.com")
                    elsewhere.newList("Made elsewhere")
                    val lists = ann.get<ListRepository>()
                    // Confirms nothing arrived before the focus event, so the later match is due
                    // to onWindowFocused.
                    assertFalse(lists.observeLists().first().any { it.name == "Made elsewhere" })

                    ann.get<DesktopSyncRuntime>().onWindowFocused()

                    eventually<List<TodoList>>(read = { lists.observeLists().first() }) { all -> all.any { it.name == "Made elsewhere" } }
                }
            }
        }
    }
}

/** Runs [block] with a fresh server and a signed-up app client whose toasts go to a recorder. */
private fun withSignedUpApp(premium: Boolean = false, block: suspend TestClient.(RecordingNotifier) -> Unit): Unit =
    TestServer().use { server ->
        val notifier = RecordingNotifier()
        // The server's billing stand-in answers unpaid; the digest is a Premium job, so this test
        // account is answered as Premium.
        val overrides = if (premium) listOf(module { single<PremiumRepository> { PaidPremium } }) else emptyList()
        // When premium is set, the override replaces the PremiumRepository binding. use closes the
        // client after the block returns.
        appClient(server, notifier, overrides).use { client ->
            runBlocking {
                client.signUp("ann@example.com")
                // The block runs with the signed-up client as receiver, so tests call get
                // directly.
                client.block(notifier)
            }
        }
    }

/**
 * A list with one item whose reminder falls due [dueIn] from now (a minute ago by default). The list
 * is synced before the item is added, as the notification engine announces nothing for a list that
 * arrives in the same pass.
 */
private suspend fun TestClient.dueItem(title: String, dueIn: Duration = -1.minutes): Pair<com.cynoro.client.core.model.ListId, TodoItemId> {
    val listId = newList("Home")
    // getOrThrow makes the test fail at once if this sync fails.
    get<FullSync>().run(fresh = true).getOrThrow()
    val clock = get<NotificationClock>()
    // With the default dueIn of minus one minute, the item is already due, so its reminder is due
    // as soon as the timer starts.
    val due = (clock.now() + dueIn).toLocalDateTime(clock.timeZone())
    val draft = TodoItemDraft(
        title = title,
        dueDate = due.date,
        dueTime = LocalTime(due.hour, due.minute, due.second),
        reminderOffset = ReminderOffset.AT_DUE_TIME,
    )
    return listId to get<TodoItemRepository>().createTodoItem(listId, draft).getOrThrow()
}

/**
 * A reminder toast is recognised by a body starting with the title plus a Complete button, which
 * tells it apart from the Completed toast.
 */
private fun DesktopNotification.isReminderFor(title: String) =
    body.startsWith(title) && buttons.any { it.label == "Complete" }

/**
 * connected stays false and start does nothing, so no live update ever arrives.
 */
private class NeverConnected : LiveUpdates {
    override val connected = MutableStateFlow(false)
    override fun start() {}
    override fun setInForeground(inForeground: Boolean) {}
    override fun onNetworkChanged() {}
}

/**
 * Always reports an active Premium status, and every action succeeds without contacting the
 * server.
 */
private object PaidPremium : PremiumRepository {
    override fun observeStatus() = flowOf(PremiumStatus(kind = PremiumKind.ACTIVE))
    override suspend fun refresh() = Result.success(Unit)
    override suspend fun startTrial() = Result.success(Unit)
    override suspend fun checkoutLink(plan: PremiumPlan) = Result.success("")
    override suspend fun portalLink() = Result.success("")
}
