/*
 * Holds three fixed composable content blocks, two icons and one text label, each created once as
 * a property value and then reused.
 */
package com.cynoro.client.feature.todoitem.edit

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the subitems section.
object `ComposableSingletons$SubitemsSectionKt` {
    /**
     * Close icon whose content description gives screen readers the delete action.
     */
    internal val `lambda$-1952324175`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close, contentDescription =
                "Delete subitem"
        )
    }

    internal val `lambda$2131669780`: @Composable () -> Unit = {
        Text(text = "Add subitem")
    }

    /**
     * Uses the same "Add subitem" wording as the text label above, as the icon's content
     * description.
     */
    internal val `lambda$-318437383`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Add, contentDescription =
                "Add subitem"
        )
    }
}
