/*
 * Turns stored daily digest settings into screen state and writes user edits back through the
 * repository. Reads flow from settings.observe() into uiState, while every handler passes a
 * copy-transform to update. Nothing is edited locally, so a change shows only once the repository
 * emits it.
 */
package com.cynoro.client.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.repository.DailyDigestSettingsRepository
import com.cynoro.client.core.model.DailyDigestSettings
import com.cynoro.client.core.model.HomeSortMode
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.LocalTime

class DailyDigestViewModel(
    private val settings: DailyDigestSettingsRepository,
) : ViewModel() {

    /**
     * Shows default DailyDigestSettings() until the first emission, and stops collecting 5_000 ms
     * after the last subscriber leaves.
     */
    val uiState: StateFlow<DailyDigestSettings> = settings.observe()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            initialValue = DailyDigestSettings(),
        )

    fun onEnabledChange(enabled: Boolean) {
        update { it.copy(enabled = enabled) }
    }

    fun onTimeChange(time: LocalTime) {
        update { it.copy(time = time) }
    }

    fun onSortModeChange(sortMode: HomeSortMode) {
        update { it.copy(sortMode = sortMode) }
    }

    fun onOnlyMineChange(onlyMine: Boolean) {
        update { it.copy(onlyMine = onlyMine) }
    }

    private fun update(transform: (DailyDigestSettings) -> DailyDigestSettings) {
        // Callers don't wait for the write, and viewModelScope cancels it if the ViewModel is
        // cleared.
        viewModelScope.launch { settings.update(transform) }
    }

    private companion object {
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
