/*
 * Runs the Members jobs through MembersViewModel, opened with a MembersRoute built from the list
 * id: inviting, changing a role, removing a member and revoking an invite. Each test waits on
 * uiState after calling the on-handler. The invite test then checks from Bob's side, through
 * InvitationRepository, that the invitation reached him.
 */
package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.data.eventually
import com.cynoro.client.core.data.join
import com.cynoro.client.core.data.newList
import com.cynoro.client.core.data.repository.InvitationRepository
import com.cynoro.client.core.data.withClient
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Role
import com.cynoro.client.feature.listdetail.members.MembersRoute
import com.cynoro.client.feature.listdetail.members.MembersViewModel
import com.cynoro.client.feature.lists.Screens
import com.cynoro.client.feature.lists.listScreenModules
import com.cynoro.client.feature.lists.screens
import com.cynoro.client.feature.lists.withTwoListUsers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import org.koin.core.parameter.parametersOf

/** One test per Members job, through MembersViewModel as Koin creates it, against the stub server. */
class MembersJobsTest {

    @Test
    fun personIsInvitedByEmailAndRole() = withTwoListUsers { ann, bob ->
        val shared = ann.newList("Shared")
        ann.screens {
            val members = openMembers(shared)
            // Waits for loading to end and for Ann, who created the list, to be allowed to manage
            // it.
            eventually(read = { members.uiState.value }) { !it.isLoading && it.canManage }

            members.onInviteEmailChange("bob@example.com")
            members.onInviteRoleChange(Role.ADMIN)
            members.onInviteSubmit()

            // A successful invite appears among the pending invites with its email and role, and
            // the form's email is cleared.
            val state = eventually(read = { members.uiState.value }) { it.invites.isNotEmpty() }
            assertEquals("bob@example.com", state.invites.single().email)
            assertEquals(Role.ADMIN, state.invites.single().role)
            assertEquals("", state.invite.email)
        }
        // Bob refreshes his invitations and finds exactly the one for the shared list.
        val invitations = bob.get<InvitationRepository>()
        invitations.refresh().getOrThrow()
        assertEquals(listOf(shared), invitations.observeInvitations().first().map { it.listId })
    }

    @Test
    fun memberRoleIsChanged() = withTwoListUsers { ann, bob ->
        val shared = ann.newList("Shared")
        bob.join(ann, shared)
        ann.screens {
            val members = openMembers(shared)
            // Waits for both members to load, then picks Bob by email.
            val bobMember = eventually(read = { members.uiState.value.members }) { it.size == 2 }
                .single { it.email == "bob@example.com" }

            // The wait below passes only when Bob's row in the member list reads ADMIN.
            members.onChangeRole(bobMember, Role.ADMIN)

            eventually(read = { members.uiState.value.members }) { list ->
                list.single { it.email == "bob@example.com" }.role == Role.ADMIN
            }
        }
    }

    @Test
    fun memberIsRemoved() = withTwoListUsers { ann, bob ->
        val shared = ann.newList("Shared")
        bob.join(ann, shared)
        ann.screens {
            val members = openMembers(shared)
            val bobMember = eventually(read = { members.uiState.value.members }) { it.size == 2 }
                .single { it.email == "bob@example.com" }

            // Removal takes two steps, a request and then a confirm, and the candidate is cleared
            // afterwards.
            members.onRemoveRequest(bobMember)
            members.onRemoveConfirm()

            val state = eventually(read = { members.uiState.value }) { it.members.size == 1 }
            assertEquals("ann@example.com", state.members.single().email)
            assertNull(state.removeCandidate)
        }
    }

    @Test
    fun inviteIsRevoked() = withClient(extraModules = listScreenModules) {
        val shared = newList("Shared")
        screens {
            val members = openMembers(shared)
            eventually(read = { members.uiState.value }) { it.canManage }
            members.onInviteEmailChange("carol@example.com")
            members.onInviteSubmit()
            val invite = eventually(read = { members.uiState.value.invites }) { it.isNotEmpty() }.single()

            // Revoking removes the invite from the pending list.
            members.onRevokeInvite(invite)

            eventually(read = { members.uiState.value.invites }) { it.isEmpty() }
        }
    }
}

/** The Members view model for [listId], as the Members route asks Koin for it. */
fun Screens.openMembers(listId: ListId): MembersViewModel =
    open<MembersViewModel>({ it.uiState }) { parametersOf(MembersRoute(listId.value)) }
