package com.cynoro.client.core.data.widget

import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.sortedForHome
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.datetime.LocalDate

/**
 * Reactive home-widget data source. Emits [HomeWidgetState.SignedOut] without a signed-in
 * session; otherwise streams the sorted active tasks, plus tasks still in the completion-undo
 * window, and re-emits whenever tasks, lists or urgency weights change.
 */
class HomeWidgetSource(
    private val sessionManager: SessionManager,
    private val todoItems: TodoItemRepository,
    private val lists: ListRepository,
    private val preferences: PreferencesRepository,
) {
    /**
     * today is read per emission, so the date moves only when an input re-emits.
     */
    fun observe(mode: HomeSortMode, today: () -> LocalDate): Flow<HomeWidgetState> =
        sessionManager.state.flatMapLatest { session ->
            if (session !is SessionState.LoggedIn) return@flatMapLatest flowOf(HomeWidgetState.SignedOut)

            // Emits only after all four flows have emitted once; a new session state cancels this
            // combine.
            combine(
                todoItems.observeAllActiveTodoItems(),
                todoItems.observeUndoableCompletions(),
                lists.observeLists(),
                preferences.observeUrgencyWeights(),
            ) { active, undoable, lists, weights ->
                val date = today()
                // A task both active and undoable is marked inUndoWindow and left out of
                // activeCount.
                val inUndo = undoable.map { it.id }.toSet()
                val activeIds = active.map { it.id }.toSet()
                // Undoable completions not already among the active tasks are appended.
                val items = active + undoable.filterNot { it.id in activeIds }
                // For a listId with no matching list, the emoji is null.
                val emojiByList = lists.associate { it.id to it.emojiIcon }
                // Tasks hidden on this date are left out of the widget.
                val shown = items.filterNot { it.isHiddenOn(date) }
                // Sort before take, so rows are the top MAX_ROWS by mode.
                val rows = shown
                    .sortedForHome(mode, today = date, weights)
                    .take(MAX_ROWS)
                    .map {
                        HomeWidgetRow(
                            item = it,
                            listEmoji = emojiByList[it.listId],
                            inUndoWindow = it.id in inUndo,
                        )
                    }
                // Count the shown tasks, leaving out those still in the completion-undo window.
                val activeCount = shown.count { it.id !in inUndo }
                // activeCount spans all shown tasks: 8 shown, 2 undoable gives 5 rows and a count
                // of 6.
                HomeWidgetState.Items(rows, activeCount)
            }
        }

    companion object {
        /** Maximum number of rows the widget list carries. */
        const val MAX_ROWS = 5
    }
}
