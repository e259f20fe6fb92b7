/*
 * Groups the four callbacks the daily digest settings controls invoke, one per editable setting.
 */
package com.cynoro.client.feature.settings

import com.cynoro.client.core.model.HomeSortMode
import kotlinx.datetime.LocalTime

class DailyDigestActions(
    val onEnabledChange: (Boolean) -> Unit,
    val onTimeChange: (LocalTime) -> Unit,
    val onSortModeChange: (HomeSortMode) -> Unit,
    val onOnlyMineChange: (Boolean) -> Unit,
)
