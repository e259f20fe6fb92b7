package com.cynoro.client.navigation

import androidx.compose.runtime.Composable
import com.cynoro.client.core.model.ListId
import com.cynoro.client.feature.auth.ChangePasswordSection
import com.cynoro.client.feature.todoitem.create.QuickCreateSheet

/**
 * Each lambda is built once in this object, so every use shares the same instance.
 */
object ComposableSingletonsAppShell {
    internal val changePasswordSection: @Composable () -> Unit = {
        ChangePasswordSection()
    }

    /**
     * Receives the list to preselect and the dismiss callback; on desktop the sheet shows as a
     * dialog.
     */
    internal val quickCreateSheet: @Composable (ListId, () -> Unit) -> Unit = { listId, onDismiss ->
        QuickCreateSheet(
            listId = listId,
            onDismiss = onDismiss,
            asDialog = usesDesktopLayout,
        )
    }
}
