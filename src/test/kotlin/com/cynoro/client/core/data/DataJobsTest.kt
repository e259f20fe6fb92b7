/*
 * Runs one data-layer job per test against a fresh stub server, using repositories taken from the
 * client's Koin graph. withClient or withTwoUsers supplies the signed-up client or clients. Each
 * test then checks two sides. One is the local cache, read once from the observe flows with
 * first(). The other is the server's copy, read through serverItems, getMembers or a plain HTTP
 * fetch. Repository calls return Result, so getOrThrow turns any failure into a test failure.
 * Offline cases stop and restart the shared server and drain queued writes with ChangeSync.flush.
 * A second device is a second TestClient on the same server, logged in as the same user.
 */
package com.cynoro.client.core.data

import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.InvitationRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.repository.PublicLinkRepository
import com.cynoro.client.core.data.repository.StorageRepository
import com.cynoro.client.core.data.repository.SubitemRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.core.data.sync.FullSync
import com.cynoro.client.core.data.sync.LiveUpdates
import com.cynoro.client.core.model.ListColour
import com.cynoro.client.core.model.ListIcon
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.UrgencyWeights
import com.cynoro.client.core.network.auth.TokenStorage
import java.io.FileNotFoundException
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/** One test per data-layer job, through the repositories as Koin builds them, against the stub server. */
class DataJobsTest {

    @Test
    fun registerLogInAndLogOut() = withClient {
        // The list is created before logging out so that the empty list count at the end shows the
        // cache was wiped, not that it was never filled.
        assertTrue(session.state.value is SessionState.LoggedIn)
        newList("Groceries")
        assertNotNull(get<TokenStorage>().loadTokens())

        session.logout()

        // The session waits for the first state other than LoggedIn, and the check requires that
        // state to be exactly LoggedOut, with no other state in between.
        assertEquals(SessionState.LoggedOut, session.state.first { it !is SessionState.LoggedIn })
        assertNull(get<TokenStorage>().loadTokens())
        assertEquals(emptyList(), get<ListRepository>().observeLists().first())
    }

    @Test
    fun expiredAccessTokenIsRefreshed() = withClient(accessTokenLifetime = 1.seconds) {
        // The token lifetime is one second and the wait is 1.5 s, so the refresh below is sent
        // with an expired access token.
        val before = get<TokenStorage>().loadTokens()!!
        delay(1_500)

        get<ListRepository>().refresh().getOrThrow()

        // Passing here requires a new stored access token and a session that is still logged in,
        // so the client must have renewed the token rather than dropped the session.
        assertNotEquals(before.accessToken, get<TokenStorage>().loadTokens()!!.accessToken)
        assertTrue(session.state.value is SessionState.LoggedIn)
    }

    @Test
    fun createEditReorderAndDeleteLists() = withClient {
        val lists = get<ListRepository>()
        val first = newList("Home")
        val second = newList("Work")

        lists.editList(first, "House", ListIcon("🏠"), ListColour.MOSS).getOrThrow()
        // The new key is the largest existing key with "m" appended, so the renamed list ends up
        // after "Work", as the next assertion expects.
        val lastKey = lists.observeLists().first().maxOf { it.orderingKey }
        lists.reorderList(first, lastKey + "m").getOrThrow()
        assertEquals(listOf("Work", "House"), lists.observeLists().first().map { it.name })

        lists.deleteList(second).getOrThrow()
        // Refreshing rebuilds the cache from the server, so the id check shows the server deleted
        // the second list, not just the cache.
        lists.refresh().getOrThrow()
        assertEquals(listOf(first), lists.observeLists().first().map { it.id })
    }

    @Test
    fun itemsAreCreatedUpdatedArchivedWithUndoAndDeleted() = withClient {
        val items = get<TodoItemRepository>()
        val listId = newList("Home")
        val id = items.createTodoItem(listId, TodoItemDraft(title = "Milk")).getOrThrow()
        items.updateTodoItem(listId, id, TodoItemDraft(title = "Oat milk", reminderOffset = ReminderOffset.HOURS_1)).getOrThrow()
        assertEquals("Oat milk", serverItems(listId).single().title)

        // Archiving takes the item out of the cache at once. undoArchive returns true when it
        // brings the item back, and the item keeps the title from the last update.
        items.requestArchive(listId, id)
        assertNull(items.observeTodoItem(id).first())
        assertTrue(items.undoArchive(id))
        assertEquals("Oat milk", items.observeTodoItem(id).first()?.title)

        // After a delete, both the cache and the server's list of active items must be empty.
        items.deleteTodoItem(listId, id).getOrThrow()
        assertEquals(emptyList(), items.observeActiveTodoItems(listId).first())
        assertEquals(emptyList(), serverItems(listId))
    }

    @Test
    fun itemMadeOfflineIsSentWhenTheServerIsBack() = withClient {
        val items = get<TodoItemRepository>()
        val changeSync = get<ChangeSync>()
        val listId = newList("Home")

        // Once the server is stopped, creating an item still succeeds and caches it locally. The
        // change waits as one pending entry, and a flush reports failure without dropping it.
        server.goOffline()
        val id = items.createTodoItem(listId, TodoItemDraft(title = "Bread")).getOrThrow()
        assertEquals("Bread", items.observeTodoItem(id).first()?.title)
        assertEquals(1, changeSync.observePendingCount().first())
        assertTrue(changeSync.flush().isFailure)

        server.comeBack()
        // The same queued change is sent once the server listens again, which leaves the pending
        // count at 0.
        changeSync.flush().getOrThrow()
        assertEquals(0, changeSync.observePendingCount().first())
        assertEquals(listOf("Bread"), serverItems(listId).map { it.title })
    }

    @Test
    fun subitemsAreCreatedTickedRenamedAndDeleted() = withClient {
        val subitems = get<SubitemRepository>()
        val listId = newList("Trip")
        // The third argument gives the initial subitem titles, so "Socks" is created together with
        // the item.
        val id = get<TodoItemRepository>().createTodoItem(listId, TodoItemDraft("Pack"), listOf("Socks")).getOrThrow()
        subitems.createSubitem(listId, id, "Shirts").getOrThrow()
        val socks = subitems.observeSubitems(id).first().single { it.title == "Socks" }

        subitems.setSubitemDone(listId, id, socks.id, true).getOrThrow()
        subitems.renameSubitem(listId, id, socks.id, "Wool socks").getOrThrow()
        // Refreshing from the server before reading the cache checks that the tick and the rename
        // reached the server. The comparison uses a set because the order is not part of the
        // check.
        subitems.refresh(listId, id).getOrThrow()
        val cached = subitems.observeSubitems(id).first()
        assertEquals(setOf("Wool socks" to true, "Shirts" to false), cached.map { it.title to it.done }.toSet())

        subitems.deleteSubitem(listId, id, socks.id).getOrThrow()
        subitems.refresh(listId, id).getOrThrow()
        assertEquals(listOf("Shirts"), subitems.observeSubitems(id).first().map { it.title })
    }

    @Test
    fun attachmentsAreUploadedDownloadedAndDeleted() = withClient {
        val attachments = get<AttachmentRepository>()
        val listId = newList("Papers")
        val id = get<TodoItemRepository>().createTodoItem(listId, TodoItemDraft("Tax")).getOrThrow()
        val bytes = "receipt".encodeToByteArray()

        // The file is "receipt", which is 7 bytes, so the storage total reads 7 after the upload
        // and 0 after the delete.
        attachments.upload(listId, id, PickedFile("receipt.txt", "text/plain", bytes.size.toLong()) { bytes }).getOrThrow()
        val attachment = attachments.observeAttachments(id).first().single()
        assertEquals("receipt.txt", attachment.fileName)
        assertContentEquals(bytes, attachments.fetchContent(listId, id, attachment.id).getOrThrow())
        assertEquals(bytes.size.toLong(), get<StorageRepository>().load().getOrThrow().usedBytes)

        attachments.delete(listId, id, attachment.id).getOrThrow()
        assertEquals(emptyList(), attachments.observeAttachments(id).first())
        assertEquals(0, get<StorageRepository>().load().getOrThrow().usedBytes)
    }

    @Test
    fun invitationsAreAcceptedAndDeclined() = withTwoUsers { ann, bob ->
        val kept = bob.newList("Shared")
        val declined = bob.newList("Other")
        // bob invites the ANN account to two lists, so ann can test accepting one invitation and
        // declining the other.
        bob.get<MembershipRepository>().invite(kept, ANN, Role.EDITOR).getOrThrow()
        bob.get<MembershipRepository>().invite(declined, ANN, Role.EDITOR).getOrThrow()

        val invitations = ann.get<InvitationRepository>()
        invitations.refresh().getOrThrow()
        val invites = invitations.observeInvitations().first()
        assertEquals(setOf(kept, declined), invites.map { it.listId }.toSet())
        invitations.accept(invites.single { it.listId == kept }).getOrThrow()
        invitations.decline(invites.single { it.listId == declined }).getOrThrow()

        // After both answers, ann has no invitations left and sees only the accepted list. The
        // declined invitation has also vanished from bob's side.
        assertEquals(emptyList(), invitations.observeInvitations().first())
        assertEquals(listOf(kept), ann.get<ListRepository>().observeLists().first().map { it.id })
        assertEquals(emptyList(), bob.get<MembershipRepository>().getInvites(declined).getOrThrow())
    }

    @Test
    fun memberRoleIsChangedAndMembersAreRemovedOrLeave() = withTwoUsers { ann, bob ->
        val listId = bob.newList("Shared")
        val members = bob.get<MembershipRepository>()
        ann.join(bob, listId)
        // The user id comes from the LoggedIn state, and the cast throws if ann is not logged in.
        val annId = (ann.session.state.value as SessionState.LoggedIn).userId

        members.changeRole(listId, annId, Role.ADMIN).getOrThrow()
        assertEquals(Role.ADMIN, members.getMembers(listId).getOrThrow().single { it.userId == annId }.role)
        members.remove(listId, annId).getOrThrow()
        // After the removal, getMembers returns one member.
        assertEquals(1, members.getMembers(listId).getOrThrow().size)

        // ann joins again so that leaving the list can be checked from her own client.
        ann.join(bob, listId)
        ann.get<ListRepository>().leaveList(listId).getOrThrow()
        assertEquals(emptyList(), ann.get<ListRepository>().observeLists().first())
        assertEquals(1, members.getMembers(listId).getOrThrow().size)
    }

    @Test
    fun archivedItemsArePagedAndRestored() = withClient {
        val items = get<TodoItemRepository>()
        val archive = get<ArchiveRepository>()
        val listId = newList("Home")
        val id = items.createTodoItem(listId, TodoItemDraft("Call mum")).getOrThrow()

        items.requestArchive(listId, id)
        // The archive page is polled because the archived item need not be there on the first
        // read. null is passed as the page argument for the first page.
        val page = eventually(read = { archive.loadPage(listId, null).getOrThrow() }) { it.items.isNotEmpty() }
        assertEquals(listOf(id), page.items.map { it.id })

        archive.restore(listId, id).getOrThrow()
        assertEquals(listOf(id), items.observeActiveTodoItems(listId).first().map { it.id })
        // After a restore, the item is back among the active items and the archive page is empty.
        assertEquals(emptyList(), archive.loadPage(listId, null).getOrThrow().items)
    }

    @Test
    fun publicLinkIsCreatedAndRevoked() = withClient {
        val items = get<TodoItemRepository>()
        val links = get<PublicLinkRepository>()
        val listId = newList("Home")
        val id = items.createTodoItem(listId, TodoItemDraft("Recipe")).getOrThrow()

        val token = links.share(listId, id).getOrThrow()
        assertEquals(token, items.observeTodoItem(id).first()?.publicLinkToken)
        // The server's public page at /s/<token> shows the item's title.
        assertTrue("Recipe" in URI("${server.baseUrl}/s/$token").toURL().readText())

        links.revoke(listId, id).getOrThrow()
        assertNull(items.observeTodoItem(id).first()?.publicLinkToken)
        // After the revoke, the same page fetch fails. java.net's HTTP connection throws
        // FileNotFoundException for a not-found status.
        assertFailsWith<FileNotFoundException> { URI("${server.baseUrl}/s/$token").toURL().readText() }
    }

    @Test
    fun preferencesAndUrgencyWeightsAreStoredOnTheServer() = withClient {
        val preferences = get<PreferencesRepository>()
        preferences.setUrgencyWeights(UrgencyWeights(balance = 80, lookAheadDays = 7)).getOrThrow()
        preferences.setDefaultReminderOffset(ReminderOffset.DAYS_1).getOrThrow()
        preferences.markTourSeen()
        assertEquals(UrgencyWeights(80, 7), preferences.observeUrgencyWeights().first())

        // The second client has its own empty folder but reaches the same server. It only logs in
        // as ANN, because the account already exists. The refresh then shows that all three
        // settings were kept on the server, not only in the first client's cache.
        TestClient(server).use { other ->
            other.logIn(ANN)
            val theirs = other.get<PreferencesRepository>()
            theirs.refresh().getOrThrow()
            assertEquals(UrgencyWeights(80, 7), theirs.observeUrgencyWeights().first())
            assertEquals(ReminderOffset.DAYS_1, theirs.observeDefaultReminderOffset().first())
            // A finished tour stays finished on the next login, once the refresh has run.
            assertTrue(theirs.observeTourSeen().first())
        }
    }

    @Test
    fun fullSyncFillsAnEmptyCacheFromTheSnapshot() = withClient {
        val listId = newList("Home")
        get<TodoItemRepository>().createTodoItem(listId, TodoItemDraft("Milk")).getOrThrow()
        get<PreferencesRepository>().setUrgencyWeights(UrgencyWeights(30, 21)).getOrThrow()

        TestClient(server).use { other ->
            other.logIn(ANN)
            // fresh = true fills the second client's empty cache from the server snapshot alone,
            // with no per-list refresh calls. It brings in lists, items and preferences.
            other.get<FullSync>().run(fresh = true).getOrThrow()
            assertEquals(listOf("Home"), other.get<ListRepository>().observeLists().first().map { it.name })
            assertEquals(listOf("Milk"), other.get<TodoItemRepository>().observeActiveTodoItems(listId).first().map { it.title })
            assertEquals(UrgencyWeights(30, 21), other.get<PreferencesRepository>().observeUrgencyWeights().first())
        }
    }

    @Test
    fun liveEventFromAnotherMembersChangeRefetchesTheList() = withTwoUsers { ann, bob ->
        val listId = bob.newList("Shared")
        ann.join(bob, listId)
        val live = ann.get<LiveUpdates>()
        // LiveUpdates runs only while started and in the foreground. The test waits for the
        // connection before bob writes, so the event is not missed.
        live.start()
        live.setInForeground(true)
        eventually(read = { live.connected.value }) { it }

        bob.get<TodoItemRepository>().createTodoItem(listId, TodoItemDraft("From Bob")).getOrThrow()

        // ann never calls refresh, so the item can reach her cache only through the live event.
        val seen = eventually(read = { ann.get<TodoItemRepository>().observeActiveTodoItems(listId).first() }) { it.isNotEmpty() }
        assertEquals(listOf("From Bob"), seen.map { it.title })
    }

    @Test
    fun refusedChangeIsRevertedAndReported() = withClient {
        val items = get<TodoItemRepository>()
        val listId = newList("Home")
        val id = items.createTodoItem(listId, TodoItemDraft("Milk")).getOrThrow()

        // A blank title is accepted locally, so getOrThrow passes, but the server refuses it.
        // Collecting refusals with UNDISPATCHED subscribes before the update runs, so the refusal
        // cannot be emitted before anyone listens.
        val refusals = coroutineScope {
            val refusal = async(start = CoroutineStart.UNDISPATCHED) { get<ChangeSync>().refusals.first() }
            items.updateTodoItem(listId, id, TodoItemDraft(title = " ")).getOrThrow()
            refusal.await()
        }

        assertEquals(1, refusals.count)
        // The refused edit is rolled back, so the cached title returns to "Milk". It is polled
        // because the rollback may land after the refusal is reported.
        assertEquals("Milk", eventually(read = { items.observeTodoItem(id).first()?.title }) { it == "Milk" })
    }

    @Test
    fun freeTierOwnsAtMostFiveLists() = withClient {
        repeat(5) { newList("List $it") }

        // The sixth createList fails instead of throwing. The cast below throws if the failure is
        // not a DataError.Rejected.
        val sixth = get<ListRepository>().createList("One more", ListIcon("📋"))

        assertEquals("PREMIUM_REQUIRED", (sixth.exceptionOrNull() as DataError.Rejected).code)
        // The refused list must not be left in the cache, so five lists remain.
        assertEquals(5, get<ListRepository>().observeLists().first().size)
    }

    private companion object {
        /**
         * The address withClient signs up by default. Tests use it to log a second client in and
         * to invite ann.
         */
        const val ANN = "ann@example.com"
    }
}
