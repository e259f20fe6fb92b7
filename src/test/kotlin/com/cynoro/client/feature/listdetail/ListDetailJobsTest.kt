/*
 * Runs the list detail jobs through ListDetailViewModel, and the list and member rules through
 * ListDetailViewModel and MembersViewModel, against the stub server. Each test seeds data through
 * the repositories, opens a view model with openList or openMembers, acts through its on-handlers
 * and waits with eventually for uiState. Some tests also check the server via serverItems or a
 * repository. Shared-list tests use withTwoListUsers: ann creates a list, bob joins it, and
 * repositories are refreshed before a view model opens so it sees the other user's changes.
 * Messages such as ItemCompleted carry an undo choice that onMessageShown resolves.
 */
package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.data.TestClient
import com.cynoro.client.core.data.eventually
import com.cynoro.client.core.data.join
import com.cynoro.client.core.data.newList
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.serverItems
import com.cynoro.client.core.data.withClient
import com.cynoro.client.core.model.ListColour
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemFilter
import com.cynoro.client.feature.lists.Screens
import com.cynoro.client.feature.lists.listScreenModules
import com.cynoro.client.feature.lists.screens
import com.cynoro.client.feature.lists.withTwoListUsers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import org.koin.core.parameter.parametersOf

/** One test per list detail job, through ListDetailViewModel as Koin creates it, against the stub server. */
class ListDetailJobsTest {

    @Test
    fun listShowsItsItems() = withClient(extraModules = listScreenModules) {
        val home = newList("Home")
        addItems(home, "Milk", "Bread")
        screens {
            val detail = openList(home)

            // Waits until both seeded items have loaded before reading the rest of the state.
            val state = eventually(read = { detail.uiState.value }) { it.items.size == 2 }

            assertEquals("Home", state.list?.name)
            // Items keep the order in which addItems created them.
            assertEquals(listOf("Milk", "Bread"), state.items.map { it.title })
        }
    }

    @Test
    fun itemIsCompletedAndTheUndoBringsItBack() = withClient(extraModules = listScreenModules) {
        val home = newList("Home")
        addItems(home, "Milk")
        screens {
            val detail = openList(home)
            val milk = eventually(read = { detail.uiState.value.items }) { it.size == 1 }.single()

            // Checking the item removes it from the list and queues an ItemCompleted message
            // offering undo.
            detail.onCheck(milk)

            val state = eventually(read = { detail.uiState.value }) { it.items.isEmpty() && it.messages.isNotEmpty() }
            val completed = state.messages.single() as ListDetailMessage.ItemCompleted
            assertEquals("Milk", completed.title)

            detail.onMessageShown(completed, undoRequested = true)

            // After undo the same item is back and the message is gone; the server still holds it.
            eventually(read = { detail.uiState.value }) { it.items == listOf(milk) && it.messages.isEmpty() }
            assertEquals(listOf("Milk"), serverItems(home).map { it.title })
        }
    }

    @Test
    fun itemsAreReordered() = withClient(extraModules = listScreenModules) {
        val home = newList("Home")
        addItems(home, "A", "B", "C")
        screens {
            val detail = openList(home)
            // Only A and C are needed to describe the drag, so the middle item is discarded.
            val (a, _, c) = eventually(read = { detail.uiState.value.items }) { it.size == 3 }

            // C dragged to the top, above A.
            detail.onReorder(c, null, a)

            // Both the screen and the server's ordering keys must give C, A, B.
            eventually(read = { detail.uiState.value.items.map { it.title } }) { it == listOf("C", "A", "B") }
            eventually(read = { serverItems(home).sortedBy { it.orderingKey }.map { it.title } }) {
                it == listOf("C", "A", "B")
            }
        }
    }

    @Test
    fun listIsResortedAndTheUndoRestoresTheOrder() = withClient(extraModules = listScreenModules) {
        val home = newList("Home")
        val items = get<TodoItemRepository>()
        // Low is created first, so it leads until the resort.
        items.createTodoItem(home, TodoItemDraft("Low", priority = Priority.LOW)).getOrThrow()
        items.createTodoItem(home, TodoItemDraft("High", priority = Priority.HIGH)).getOrThrow()
        screens {
            val detail = openList(home)
            eventually(read = { detail.uiState.value.items }) { it.size == 2 }

            // Resorting by priority puts High first and queues ResortApplied, whose undo brings
            // back the earlier order.
            detail.onResort(ResortCriterion.PRIORITY)

            val state = eventually(read = { detail.uiState.value }) {
                it.messages.isNotEmpty() && it.items.map { item -> item.title } == listOf("High", "Low")
            }
            val resorted = state.messages.single() as ListDetailMessage.ResortApplied

            detail.onMessageShown(resorted, undoRequested = true)

            eventually(read = { detail.uiState.value.items.map { it.title } }) { it == listOf("Low", "High") }
        }
    }

    @Test
    fun listIsFiltered() = withClient(extraModules = listScreenModules) {
        val home = newList("Home")
        addItems(home, "Milk", "Bread")
        screens {
            val detail = openList(home)
            eventually(read = { detail.uiState.value.items }) { it.size == 2 }

            // The lowercase query matches "Milk", so matching ignores case.
            detail.onFilterChange(TodoItemFilter(query = "milk"))

            val state = eventually(read = { detail.uiState.value }) { it.items.size == 1 }
            assertEquals("Milk", state.items.single().title)
            // While a filter hides items, manual reordering is disabled.
            assertFalse(state.canReorder)
        }
    }

    @Test
    fun archiveIsLoadedAndAnItemRestored() = withClient(extraModules = listScreenModules) {
        val home = newList("Home")
        addItems(home, "Call mum")
        screens {
            val detail = openList(home)
            val item = eventually(read = { detail.uiState.value.items }) { it.size == 1 }.single()
            detail.onCheck(item)
            val completed = eventually(read = { detail.uiState.value.messages }) { it.isNotEmpty() }.single()
            // Declining undo lets the completion go through to the archive.
            detail.onMessageShown(completed, undoRequested = false)
            // The archive reaches the server once the undo window has passed.
            eventually(read = { get<ArchiveRepository>().loadPage(home, null).getOrThrow().items }) { it.isNotEmpty() }

            // Turning the archive on loads it; the wait ends when loading stops with items
            // present.
            detail.onShowArchivedChange(true)
            val archived = eventually(read = { detail.uiState.value.archive }) { !it.isLoading && it.items.isNotEmpty() }
            assertEquals(listOf("Call mum"), archived.items.map { it.title })

            // Restoring brings the item back under its old id, empties the archive and adds an
            // ItemRestored message.
            detail.onRestore(archived.items.single())

            eventually(read = { detail.uiState.value }) {
                it.items.map { i -> i.id } == listOf(item.id) && it.archive.items.isEmpty() &&
                    it.messages.any { m -> m is ListDetailMessage.ItemRestored }
            }
        }
    }

    @Test
    fun listIsEdited() = withClient(extraModules = listScreenModules) {
        val home = newList("Home")
        screens {
            val detail = openList(home)
            eventually(read = { detail.uiState.value.list }) { it != null }

            // The edit sheet is opened, changed and submitted in that order; submitting closes it,
            // so editSheet returns to null.
            detail.onEditListClick()
            detail.onEditNameChange("Chores")
            detail.onEditColourChange(ListColour.SEA)
            detail.onEditListSubmit()

            val state = eventually(read = { detail.uiState.value }) { it.editSheet == null && it.list?.name == "Chores" }
            assertEquals(ListColour.SEA, state.list?.colour)
        }
    }

    @Test
    fun listIsDeleted() = withClient(extraModules = listScreenModules) {
        val home = newList("Home")
        screens {
            val detail = openList(home)
            eventually(read = { detail.uiState.value.list }) { it != null }

            detail.onDeleteListClick()
            // Deleting asks for confirmation first, and the list's creator is allowed to delete
            // it.
            assertTrue(eventually(read = { detail.uiState.value }) { it.confirmingDeleteList }.canDeleteList)
            detail.onDeleteListConfirm()

            eventually(read = { detail.uiState.value.closed }) { it == ListDetailClosed.DELETED }
            // After the pane closes as DELETED, a refresh confirms the server has no lists left.
            get<ListRepository>().refresh().getOrThrow()
            assertEquals(emptyList(), get<ListRepository>().observeLists().first())
        }
    }

    @Test
    fun memberLeavesTheList() = withTwoListUsers { ann, bob ->
        val shared = ann.newList("Shared")
        bob.join(ann, shared)
        // Bob refreshes so the joined list is in his repository before the pane opens.
        bob.get<ListRepository>().refresh().getOrThrow()
        bob.screens {
            val detail = openList(shared)
            eventually(read = { detail.uiState.value.list }) { it != null }

            // Leaving takes a click and then a confirm; closed becomes LEFT and Bob's lists are
            // empty.
            detail.onLeaveListClick()
            detail.onLeaveListConfirm()

            eventually(read = { detail.uiState.value.closed }) { it == ListDetailClosed.LEFT }
            assertEquals(emptyList(), bob.get<ListRepository>().observeLists().first())
        }
    }

    @Test
    fun lastAdminCannotLeave() = withTwoListUsers { ann, bob ->
        val shared = ann.newList("Shared")
        bob.join(ann, shared)
        // Ann refreshes so her copy of the list shows two members.
        ann.get<ListRepository>().refresh().getOrThrow()
        ann.screens {
            val detail = openList(shared)
            // canLeaveList is true even for the sole admin; the refusal comes when confirming.
            assertTrue(eventually(read = { detail.uiState.value }) { it.list?.memberCount == 2 }.canLeaveList)

            detail.onLeaveListConfirm()

            val message = eventually(read = { detail.uiState.value.messages }) { it.isNotEmpty() }.single()
            // The failure names the last-admin case, and the pane stays open.
            assertTrue((message as ListDetailMessage.LeaveListFailed).lastAdmin)
            assertNull(detail.uiState.value.closed)
        }
    }

    @Test
    fun itemDroppedOnAnotherListsBookmarkMovesThere() = withClient(extraModules = listScreenModules) {
        val home = newList("Home")
        val work = newList("Work")
        addItems(home, "Report")
        screens {
            val detail = openList(home)
            val report = eventually(read = { detail.uiState.value.items }) { it.size == 1 }.single()

            // Moving to another list removes the item here and queues ItemMoved with the target
            // list's name.
            detail.onMoveToList(report, work)

            val state = eventually(read = { detail.uiState.value }) { it.items.isEmpty() && it.messages.isNotEmpty() }
            assertEquals("Work", (state.messages.single() as ListDetailMessage.ItemMoved).targetName)
            assertEquals(listOf("Report"), serverItems(work).map { it.title })
        }
    }
}

/** The list detail view model for [listId], as ListDetailPane asks Koin for it. */
fun Screens.openList(listId: ListId): ListDetailViewModel =
    open<ListDetailViewModel>({ it.uiState }) { parametersOf(listId) }

/** Adds items with [titles] to [listId], in this order. */
suspend fun TestClient.addItems(listId: ListId, vararg titles: String) {
    // Items are created one at a time in order, stopping with an exception at the first failed
    // create.
    titles.forEach { get<TodoItemRepository>().createTodoItem(listId, TodoItemDraft(it)).getOrThrow() }
}

/** The rules the list detail and Members jobs rest on. */
class ListDetailRulesTest {

    /**
     * Ann deletes the list after Bob has refreshed, so Bob's local copy is stale when his pane
     * opens. Opening it must close the pane as GONE and drop the list locally.
     */
    @Test
    fun listGoneOnTheServerIsForgottenAndClosesThePane() = withTwoListUsers { ann, bob ->
        val shared = ann.newList("Shared")
        bob.join(ann, shared)
        bob.get<ListRepository>().refresh().getOrThrow()
        ann.get<ListRepository>().deleteList(shared).getOrThrow()
        bob.screens {
            val detail = openList(shared)

            eventually(read = { detail.uiState.value.closed }) { it == ListDetailClosed.GONE }
            assertEquals(emptyList(), bob.get<ListRepository>().observeLists().first())
        }
    }

    @Test
    fun membersScreenReportsAListNoLongerTheUsers() = withTwoListUsers { ann, bob ->
        val shared = ann.newList("Shared")
        bob.join(ann, shared)
        bob.get<ListRepository>().refresh().getOrThrow()
        bob.screens {
            val members = openMembers(shared)
            // Waits for the first load to finish while the list is still present.
            eventually(read = { members.uiState.value }) { !it.isLoading && !it.listGone }
            // Bob's user id is read from the member list so that Ann can remove him.
            val bobId = members.uiState.value.members.single { it.email == "bob@example.com" }.userId
            ann.get<MembershipRepository>().remove(shared, bobId).getOrThrow()

            // Bob's refresh is what reveals the removal, and the open screen must then report
            // listGone.
            bob.get<ListRepository>().refresh().getOrThrow()

            eventually(read = { members.uiState.value.listGone }) { it }
        }
    }

    @Test
    fun inviteOfAMemberIsRefusedInTheForm() = withTwoListUsers { ann, bob ->
        val shared = ann.newList("Shared")
        bob.join(ann, shared)
        ann.screens {
            val members = openMembers(shared)
            eventually(read = { members.uiState.value }) { it.canManage }
            // Bob is already a member, so the invite should fail inside the form.
            members.onInviteEmailChange("bob@example.com")

            members.onInviteSubmit()

            val form = eventually(read = { members.uiState.value.invite }) { it.errorMessage != null }
            // The error stays on the form, and the typed email is kept for correction.
            assertEquals("That person is already on this List.", form.errorMessage)
            assertEquals("bob@example.com", form.email)
        }
    }
}
