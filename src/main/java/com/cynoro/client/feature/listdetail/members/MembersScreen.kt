/*
 * Two MembersScreen overloads share the work. The stateful one collects the view model's state,
 * runs the message and list-gone effects, and passes view-model method references into the
 * stateless one. The stateless one draws only from MembersUiState and callbacks, which is why the
 * preview can drive it directly. It lays out one LazyColumn of load error, spinner, members,
 * invites and invite form, plus a removal dialog shown while removeCandidate is set. Admin
 * controls depend on canManage, the owner row never gets them, and all role names come from one
 * exhaustive label extension.
 */
package com.cynoro.client.feature.listdetail.members

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.designsystem.component.AppTopBar
import com.cynoro.client.core.designsystem.component.CynoroDropdownMenu
import com.cynoro.client.core.designsystem.component.PremiumStamp
import com.cynoro.client.core.designsystem.component.needsPremium
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.UserId

/**
 * The Members screen, stateful: collects [MembersViewModel.uiState], shows its message as a
 * snackbar, and leaves through [onListGone] once the List is no longer the user's.
 */
@Composable
fun MembersScreen(
    viewModel: MembersViewModel,
    onBack: () -> Unit,
    onListGone: () -> Unit,
) {
    // Collection pauses below STARTED, as on the list detail screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // The message is cleared only after the snackbar is gone, so the next one can follow.
    LaunchedEffect(state.message) {
        // A null message ends the effect at once. Each new non-null message restarts it.
        val message = state.message ?: return@LaunchedEffect
        // Suspends until the snackbar leaves the screen. If the effect is cancelled first, for
        // example by leaving composition, the next line never runs and the message stays set.
        snackbarHostState.showSnackbar(message)
        viewModel.onMessageShown()
    }

    // Reported once the roster has loaded and the List is missing from the user's Lists.
    LaunchedEffect(state.listGone, state.isLoading) {
        // Both values are keys, so the check runs again when either changes. Example: listGone
        // true while isLoading is still true does nothing; when isLoading turns false, onListGone
        // runs.
        if (state.listGone && !state.isLoading) onListGone()
    }

    // Only view-model method references cross into the stateless overload, so it needs no view
    // model.
    MembersScreen(
        state = state,
        snackbarHostState = snackbarHostState,
        onBack = onBack,
        onEmailChange = viewModel::onInviteEmailChange,
        onRoleChange = viewModel::onInviteRoleChange,
        onInviteClick = viewModel::onInviteSubmit,
        onRoleSelected = viewModel::onChangeRole,
        onRemove = viewModel::onRemoveRequest,
        onConfirmRemove = viewModel::onRemoveConfirm,
        onDismissRemove = viewModel::onRemoveDismiss,
        onRevoke = viewModel::onRevokeInvite,
    )
}

/**
 * The stateless Members surface: the roster, the pending invites and, for Admins, the invite
 * form, role changes, removals and revokes.
 */
@Composable
fun MembersScreen(
    state: MembersUiState,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    onEmailChange: (String) -> Unit,
    onRoleChange: (Role) -> Unit,
    onInviteClick: () -> Unit,
    onRoleSelected: (Member, Role) -> Unit,
    onRemove: (Member) -> Unit,
    onConfirmRemove: () -> Unit,
    onDismissRemove: () -> Unit,
    onRevoke: (Invite) -> Unit,
) {
    // The back arrow in the top bar calls onBack directly; the view model is not involved.
    Scaffold(
        topBar = { AppTopBar("Members", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { contentPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The error comes first and does not hide the rest, so an error, the spinner and stale
            // rows can show together.
            state.loadError?.let { error ->
                item { Text(error, color = MaterialTheme.colorScheme.error) }
            }
            // The spinner is one extra item above the roster; the members already in state still
            // render below it.
            if (state.isLoading) {
                item {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
            // Keyed by user id so rows keep their identity when roles change or a member is
            // removed.
            items(state.members, key = { it.userId.value }) { member ->
                MemberRow(
                    member = member,
                    canManage = state.canManage,
                    onRoleSelected = { role -> onRoleSelected(member, role) },
                    onRemove = { onRemove(member) },
                )
            }
            // The "Invited" header appears only with at least one invite.
            if (state.invites.isNotEmpty()) {
                item { Text("Invited", style = MaterialTheme.typography.titleSmall) }
                // The "invite-" prefix keeps these keys apart from member user ids in the same
                // LazyColumn.
                items(state.invites, key = { "invite-" + it.id }) { invite ->
                    InviteRow(invite, canManage = state.canManage, onRevoke = { onRevoke(invite) })
                }
            }
            // Only Admins may invite.
            if (state.canManage) {
                // Placed last, below the roster and the invites.
                item {
                    InviteForm(state.invite, onEmailChange, onRoleChange, onInviteClick)
                }
            }
        }
    }

    // Shown while removeCandidate is set. Cancel and a tap outside both call onDismissRemove; only
    // Remove calls onConfirmRemove.
    state.removeCandidate?.let { member ->
        AlertDialog(
            onDismissRequest = onDismissRemove,
            confirmButton = { TextButton(onClick = onConfirmRemove) { Text("Remove") } },
            dismissButton = { TextButton(onClick = onDismissRemove) { Text("Cancel") } },
            title = { Text("Remove ${member.displayName}?") },
            text = { Text("They lose access to this List until an Admin invites them again.") },
        )
    }
}

/** One Member: name, e-mail and role; for Admins a role menu and a remove button. */
@Composable
private fun MemberRow(
    member: Member,
    canManage: Boolean,
    onRoleSelected: (Role) -> Unit,
    onRemove: () -> Unit,
) {
    // The weighted name column takes the spare width and pushes the role controls to the end.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(member.displayName, style = MaterialTheme.typography.bodyLarge)
            Text(member.email, style = MaterialTheme.typography.bodySmall)
        }
        // The owner's role can't be changed and the owner can't be removed.
        if (canManage && member.role != Role.OWNER) {
            RoleMenu(member.role, onRoleSelected)
            TextButton(onClick = onRemove) { Text("Remove") }
        } else {
            // Read-only label, used for every row when the viewer cannot manage and for the owner
            // row in every case.
            Text(member.role.label, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** The role of a Member as a button that opens the assignable roles. */
@Composable
private fun RoleMenu(current: Role, onRoleSelected: (Role) -> Unit) {
    // Local open flag; each choice closes the menu before anything is sent.
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) { Text(current.label) }
        CynoroDropdownMenu(expanded, { expanded = false }) {
            // Only roles in Role.assignable are offered, in that order.
            Role.assignable.forEach { role ->
                DropdownMenuItem(
                    text = { Text(role.label) },
                    onClick = {
                        expanded = false
                        // Picking the current role sends nothing.
                        if (role != current) onRoleSelected(role)
                    },
                )
            }
        }
    }
}

/** A pending invite; Admins can revoke it. */
@Composable
private fun InviteRow(invite: Invite, canManage: Boolean, onRevoke: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(invite.email, style = MaterialTheme.typography.bodyLarge)
            Text("Invited as ${invite.role.label}", style = MaterialTheme.typography.bodySmall)
        }
        // Viewers who cannot manage see the invite but no Revoke button.
        if (canManage) {
            TextButton(onClick = onRevoke) { Text("Revoke") }
        }
    }
}

/** E-mail address and role of a new invite. */
@Composable
private fun InviteForm(
    form: InviteFormState,
    onEmailChange: (String) -> Unit,
    onRoleChange: (Role) -> Unit,
    onInviteClick: () -> Unit,
) {
    // The invite draft comes from state.invite, so every keystroke and chip choice round-trips
    // through the view model.
    Column(Modifier.fillMaxWidth().padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Invite someone", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(
            value = form.email,
            onValueChange = onEmailChange,
            label = { Text("Email address") },
            singleLine = true,
            isError = form.errorMessage != null,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per assignable role; the one equal to form.role shows as selected.
            Role.assignable.forEach { role ->
                FilterChip(
                    selected = form.role == role,
                    onClick = { onRoleChange(role) },
                    label = { Text(role.label) },
                )
            }
        }
        form.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Enabled only by form.canSubmit. The Premium stamp changes the label only, not whether
        // the button works.
        Button(onClick = onInviteClick, enabled = form.canSubmit) {
            Text("Invite")
            // Inviting is a Premium feature; without Premium the label carries the stamp.
            if (needsPremium()) PremiumStamp(modifier = Modifier.padding(start = 6.dp))
        }
    }
}

/**
 * The when has no else branch, so adding a Role value will not compile until it gets a label here.
 */
private val Role.label: String
    get() = when (this) {
        // Shown as the fixed label on the owner's row, since that row never gets the role menu.
        Role.OWNER -> "Owner"
        Role.ADMIN -> "Admin"
        Role.EDITOR -> "Editor"
    }

@Preview
@Composable
private fun MembersScreenPreview() {
    // Wrapped in the app theme so colors and typography match the running app.
    CynoroTheme {
        // Two members with distinct ids give one Admin row and one Editor row; every callback is
        // empty, so taps change nothing.
        val state = MembersUiState(
            isLoading = false,
            members = listOf(
                Member(userId = UserId("1"), displayName = "Alice", email = "alice@example.com", role = Role.ADMIN),
                Member(userId = UserId("2"), displayName = "Bob", email = "bob@example.com", role = Role.EDITOR),
            ),
            canManage = true,
        )
        // Calls the stateless overload with no view model, using a fresh SnackbarHostState and the
        // sample state above.
        MembersScreen(
            state = state,
            snackbarHostState = remember { SnackbarHostState() },
            onBack = {},
            onEmailChange = {},
            onRoleChange = {},
            onInviteClick = {},
            onRoleSelected = { _, _ -> },
            onRemove = {},
            onConfirmRemove = {},
            onDismissRemove = {},
            onRevoke = {},
        )
    }
}
