/*
 * Keeps a reusable composable lambda that shows the fixed label Name.
 */
package com.cynoro.client.core.designsystem.component

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val listFormSheetNameLabel: @Composable () -> Unit = { Text("Name") }
