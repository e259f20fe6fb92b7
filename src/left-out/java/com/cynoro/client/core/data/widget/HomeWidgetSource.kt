package com.cynoro.client.core.data.widget

import com.cynoro.client.core.data.home.homeTodoItems
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.ListId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import kotlinx.datetime.LocalDate

/**
 * Sources and condenses the whole-account home feed for the home-screen widgets: reuses the same
 * composition as the app's home list ([homeTodoItems]) so the widget matches its ordering/filter
 * behavior, and keeps undoable completions in the pool so they can be shown with an undo affordance.
 */
class HomeWidgetSource(
    private val sessionManager: SessionManager,
    private val todoItems: TodoItemRepository,
    private val lists: ListRepository,
    private val preferences: PreferencesRepository,
) {

    /**
     * @param today supplies the current date, read at each emission.
     */
    fun observe(
        mode: HomeSortMode,
        mineOnly: Boolean = false,
        listId: ListId? = null,
        today: () -> LocalDate,
    ): Flow<HomeWidgetState> = sessionManager.state.transformLatest { state ->
        emitAll(
            if (state is SessionState.LoggedIn) {
                // Emits only once all four sources have emitted, then recomputes on any change;
                // transformLatest cancels this combine when the session state changes.
                combine(
                    todoItems.observeAllActiveTodoItems(),
                    todoItems.observeUndoableCompletions(),
                    lists.observeLists(),
                    preferences.observeUrgencyWeights(),
                ) { accountTodos, completions, accountLists, weights ->
                    val todayDate = today()
                    val undoableIds = completions.map { it.id }.toSet()
                    // Completions that are still active are skipped when building the pool, so no
                    // item appears twice.
                    val accountTodosById = accountTodos.map { it.id }.toSet()
                    // Undoable completions that are no longer active are added to the pool so they
                    // can still be shown.
                    val widgetPool = accountTodos + completions.filterNot { it.id in accountTodosById }
                    val scopedList = listId?.let { id -> accountLists.find { it.id == id } }
                    // A requested list that no longer exists yields ListUnavailable rather than an
                    // empty Items state.
                    if (listId != null && scopedList == null) return@combine HomeWidgetState.ListUnavailable
                    val listEmojiByListId = accountLists.associate { it.id to it.emojiIcon }
                    val listsById = accountLists.associateBy { it.id }
                    val userId = (state as SessionState.LoggedIn).userId
                    // The single-list path ignores mode and urgency weights; id breaks orderingKey
                    // ties so the order is stable.
                    val homeItems = if (scopedList != null) {
                        widgetPool
                            .filterNot { it.isHiddenOn(todayDate) }
                            .filter { it.listId == scopedList.id }
                            .filter { !mineOnly || it.isMine(userId, listsById[it.listId]) }
                            .sortedWith(compareBy({ it.orderingKey }, { it.id }))
                    } else {
                        // Shares the app home list's composition so the widget's filtering and
                        // order match it.
                        homeTodoItems(widgetPool, accountLists, userId, mode, mineOnly, todayDate, weights)
                    }
                    // activeCount leaves out undoable rows, e.g. 5 rows with 2 undoable gives
                    // 3.
                    HomeWidgetState.Items(
                        rows = homeItems.map { item ->
                            HomeWidgetRow(
                                item = item,
                                listEmoji = listEmojiByListId[item.listId],
                                inUndoWindow = item.id in undoableIds,
                            )
                        },
                        activeCount = homeItems.count { it.id !in undoableIds },
                        list = scopedList,
                    )
                }
            } else {
                // Signed-out sessions never read account data.
                flowOf(HomeWidgetState.SignedOut)
            }
        )
    }
}
