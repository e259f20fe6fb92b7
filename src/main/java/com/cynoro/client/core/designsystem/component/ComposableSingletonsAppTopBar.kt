/*
 * Defines reusable composable lambdas for the top bar: an empty row slot and a back-arrow icon.
 */
package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val topBarRowContent: @Composable RowScope.() -> Unit = { }

/**
 * AutoMirrored flips the arrow for right-to-left layouts.
 */
internal val topBarBackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
}
