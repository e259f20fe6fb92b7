/*
 * Renders pending list invitations as cards with Accept and Decline buttons. InvitationsSection
 * walks the invites in the given order and marks each one busy when its id is in the responding
 * set. It passes each invite, with the shared InvitationActions, to InvitationCard, which forwards
 * the tapped invite to onAccept or onDecline. The caller owns the responding set, so it must add
 * and remove ids for the buttons to lock and unlock.
 */
package com.cynoro.client.feature.lists

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynoro.client.core.designsystem.component.CynoroCard
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.Role

// Pending invitations, one card each; renders nothing when the list is empty.
@Composable
fun InvitationsSection(
    invitations: List<Invite>,
    responding: Set<String>,
    actions: InvitationActions,
    showHeading: Boolean = true,
) {
    // Returning before the Column means an empty list leaves no padding or heading behind.
    if (invitations.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (showHeading) {
            Text("Invitations", style = MaterialTheme.typography.titleSmall)
        }
        for (invitation in invitations) {
            // Busy is decided per invite id, so two invites sharing an id would lock together.
            InvitationCard(invite = invitation, busy = invitation.id in responding, actions = actions)
        }
    }
}

// Both buttons are disabled while a response to this invite is in flight.
@Composable
private fun InvitationCard(invite: Invite, busy: Boolean, actions: InvitationActions) {
    CynoroCard(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.secondaryContainer) {
        Column(Modifier.padding(16.dp)) {
            Text("${invite.listEmojiIcon} ${invite.listName}", style = MaterialTheme.typography.titleMedium)
            // A null inviterName drops its part, so the line reads "From X · as Editor" or just
            // "as Editor".
            Text(
                listOfNotNull(invite.inviterName?.let { "From $it" }, "as ${invite.role.label}").joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = { actions.onAccept(invite) }, enabled = !busy) {
                    Text("Accept")
                }
                OutlinedButton(onClick = { actions.onDecline(invite) }, enabled = !busy) {
                    Text("Decline")
                }
            }
        }
    }
}

private val Role.label: String
    get() = when (this) {
        Role.OWNER -> "Owner"
        Role.ADMIN -> "Admin"
        Role.EDITOR -> "Editor"
    }
