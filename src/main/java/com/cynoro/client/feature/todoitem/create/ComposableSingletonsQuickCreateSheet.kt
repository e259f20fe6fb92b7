/*
 * Holds two composable lambdas that draw outlined expand icons with fixed accessibility
 * descriptions. Because they live in an object, callers reuse one lambda instance each rather than
 * building a new one.
 */
package com.cynoro.client.feature.todoitem.create

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsQuickCreateSheet {
    /**
     * Draws ExpandLess, labelled "Show all fields".
     */
    internal val showAllFieldsIcon: @Composable () -> Unit =
        {
            Icon(imageVector = Icons.Outlined.ExpandLess, contentDescription = "Show all fields")
        }

    /**
     * Draws ExpandMore, labelled "Show less".
     */
    internal val showLessIcon: @Composable () -> Unit =
        {
            Icon(imageVector = Icons.Outlined.ExpandMore, contentDescription = "Show less")
        }
}
