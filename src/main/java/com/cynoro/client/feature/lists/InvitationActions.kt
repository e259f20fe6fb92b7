package com.cynoro.client.feature.lists

import com.cynoro.client.core.model.Invite

// Callbacks for accepting or declining a pending invitation, bundled into one value.
class InvitationActions(
    val onAccept: (Invite) -> Unit = {},
    val onDecline: (Invite) -> Unit = {},
)
