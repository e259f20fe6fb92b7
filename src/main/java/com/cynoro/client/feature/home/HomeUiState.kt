package com.cynoro.client.feature.home

import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.TodoItemFilter

/**
 * All state the Home screen can be in.
 *
 * @param isLoading     Whether the screen is still loading.
 * @param items         [HomeTodoItem] list shown on Home.
 * @param sortMode      Active sort mode.
 * @param filtersExpanded Whether the filter panel is open.
 * @param filter        Active [TodoItemFilter].
 * @param refreshError  Non-null when refreshing failed.
 */
data class HomeUiState(
    val isLoading: Boolean = true,
    val items: List<HomeTodoItem> = emptyList(),
    val sortMode: HomeSortMode = HomeSortMode.DUE_DATE,
    val filtersExpanded: Boolean = false,
    val filter: TodoItemFilter = TodoItemFilter.NONE,
    val refreshError: String? = null,
    /**
     * Completions shown on Home.
     */
    val completions: List<HomeCompletion> = emptyList(),
    /**
     * True when every list is hidden from Home.
     */
    val allListsOffHome: Boolean = false
)
