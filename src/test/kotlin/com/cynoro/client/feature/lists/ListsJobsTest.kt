/*
 * Drives ListsViewModel, as Koin builds it, against the stub server: each test sets up data
 * through newList or the repositories and opens the view model inside screens, which keeps its
 * uiState collected. It then calls the handlers a user's taps would trigger. Results land
 * asynchronously, so each test polls with eventually until the UI state, or a repository read,
 * shows the expected outcome. ListsRulesTest uses the same setup to check a rule that holds
 * without any user action: what the open tab falls back to when its list disappears.
 */
package com.cynoro.client.feature.lists

import com.cynoro.client.core.data.eventually
import com.cynoro.client.core.data.newList
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.data.withClient
import com.cynoro.client.core.designsystem.theme.cynoroExtraColors
import com.cynoro.client.core.model.ListColour
import com.cynoro.client.core.model.Role
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.flow.first

/** One test per Lists job, through ListsViewModel as Koin creates it, against the stub server. */
class ListsJobsTest {

    /**
     * Two lists are seeded so the test shows that the clicked bookmark becomes the open tab, not
     * just the only list there is.
     */
    @Test
    fun listIsOpenedFromItsBookmark() = withClient(extraModules = listScreenModules) {
        newList("Home")
        val work = newList("Work")
        screens {
            val lists = open<ListsViewModel>({ it.uiState })
            // The bookmark to click comes from the loaded state, so the test first waits until
            // both lists have arrived.
            val bookmarks = eventually(read = { lists.uiState.value.lists }) { it.size == 2 }

            lists.onBookmarkClick(bookmarks.single { it.id == work })

            eventually(read = { lists.uiState.value.open }) { it == OpenTab.ListTab(work) }
        }
    }

    @Test
    fun listIsCreatedFromTheSheetAndOpened() = withClient(extraModules = listScreenModules) {
        screens {
            val lists = open<ListsViewModel>({ it.uiState })
            lists.onCreateListClick()
            // The name has spaces around it, and the assertion below expects "Groceries", so the
            // stored name has been trimmed.
            lists.onNameChange("  Groceries ")
            lists.onColourChange(ListColour.MOSS)
            lists.onShowOnHomeChange(false)

            lists.onCreateSubmit()

            // The sheet closing and the list appearing are waited for together, as the sign that
            // the submit has finished.
            val state = eventually(read = { lists.uiState.value }) { it.createSheet == null && it.lists.size == 1 }
            val created = state.lists.single()
            assertEquals("Groceries", created.name)
            assertEquals(ListColour.MOSS, created.colour)
            val light = cynoroExtraColors(isDark = false)
            // The light theme's listColour lookup must give the same accent as the accents table
            // does for the created list's colour key.
            assertEquals(light.accents.single { it.key == created.colour.key }, light.listColour(created.colour.key))
            assertFalse(created.showOnHome)
            // A newly created list ends up as the open tab.
            eventually(read = { lists.uiState.value.open }) { it == OpenTab.ListTab(created.id) }
        }
    }

    @Test
    fun freeTierRefusesASixthOwnedList() = withClient(extraModules = listScreenModules) {
        // Five owned lists are made up front, and the free tier is expected to refuse a sixth.
        repeat(5) { newList("List $it") }
        screens {
            val lists = open<ListsViewModel>({ it.uiState })
            lists.onCreateListClick()
            lists.onNameChange("One more")

            lists.onCreateSubmit()

            // The sheet stays open with the refusal, and no list is added.
            val sheet = eventually(read = { lists.uiState.value.createSheet }) { it?.errorMessage != null }
            // After the refusal the sheet is no longer marked as submitting.
            assertFalse(sheet!!.isSubmitting)
            // The repository is read directly, so the check covers what was stored and not only
            // what the screen shows.
            assertEquals(5, get<ListRepository>().observeLists().first().size)
        }
    }

    @Test
    fun listsAreReordered() = withClient(extraModules = listScreenModules) {
        newList("A")
        newList("B")
        newList("C")
        screens {
            val lists = open<ListsViewModel>({ it.uiState })
            // The three loaded bookmarks are taken in their current order, A, B, C.
            val (a, _, c) = eventually(read = { lists.uiState.value.lists }) { it.size == 3 }

            // C dropped at the top, above A.
            lists.onReorder(c, null, a)

            // The local order changes first; the server's order is checked below.
            eventually(read = { lists.uiState.value.lists.map { it.name } }) { it == listOf("C", "A", "B") }
            // The order is the server's too, once the write is through.
            val repository = get<ListRepository>()
            // Each poll refreshes from the server before reading, so the order seen is the one the
            // server returned rather than only the local copy.
            eventually(read = { repository.refresh().getOrThrow(); repository.observeLists().first().map { it.name } }) {
                it == listOf("C", "A", "B")
            }
        }
    }

    @Test
    fun invitationsAreAcceptedAndDeclined() = withTwoListUsers { ann, bob ->
        val shared = ann.newList("Shared")
        // Both lists belong to the inviting user, so the invitee has no lists until an invitation
        // is accepted.
        val other = ann.newList("Other")
        // Both invitations go to the same invitee with the editor role, and getOrThrow fails the
        // test if either invite fails.
        ann.get<MembershipRepository>().invite(shared, "bob@example.com", Role.EDITOR).getOrThrow()
        ann.get<MembershipRepository>().invite(other, "bob@example.com", Role.EDITOR).getOrThrow()
        bob.screens {
            val lists = open<ListsViewModel>({ it.uiState })
            // Both invitations must be in the state before they can be answered.
            val invitations = eventually(read = { lists.uiState.value.invitations }) { it.size == 2 }

            // The accept and the decline are sent back to back without waiting, so two answers are
            // in flight at once.
            lists.onAcceptInvite(invitations.single { it.listId == shared })
            lists.onDeclineInvite(invitations.single { it.listId == other })

            // An empty responding set means both answers have finished, and a non-empty list set
            // means the accepted list has been joined.
            val state = eventually(read = { lists.uiState.value }) {
                it.invitations.isEmpty() && it.responding.isEmpty() && it.lists.isNotEmpty()
            }
            // Only the accepted list appears; the declined one is not joined.
            assertEquals(listOf(shared), state.lists.map { it.id })
            // From the inviter's side, the declined list no longer has any pending invitation.
            assertEquals(emptyList(), ann.get<MembershipRepository>().getInvites(other).getOrThrow())
        }
    }
}

/** The rules the Lists jobs rest on. */
class ListsRulesTest {

    /**
     * Opening the second list makes it the open tab; once it is deleted, the open tab must move to
     * the first remaining list.
     */
    @Test
    fun openListFallsBackToTheFirstWhenTheRememberedOneIsGone() = withClient(extraModules = listScreenModules) {
        val first = newList("First")
        val second = newList("Second")
        screens {
            val lists = open<ListsViewModel>({ it.uiState })
            lists.openList(second)
            eventually(read = { lists.uiState.value.open }) { it == OpenTab.ListTab(second) }

            // The delete goes through the repository, not the screen, so the view model learns of
            // it only through the data it observes.
            get<ListRepository>().deleteList(second).getOrThrow()

            eventually(read = { lists.uiState.value.open }) { it == OpenTab.ListTab(first) }
        }
    }
}
