package com.cynoro.client.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.repository.FilterRepository
import com.cynoro.client.core.data.repository.FilterScope
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.sync.FullSync
import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.sortedForHome
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemFilter
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * View-model for the Home screen.
 *
 * It combines five streams into [HomeUiState]:
 *  1. [TodoItemRepository.observeAllActiveTodoItems] — every open item across all lists,
 *  2. [ListRepository.observeLists] — the lists, needed to resolve each item's owning list,
 *  3. local-only [controls] (sort mode, filter visibility) together with the Home filter set
 *     and the completion queue,
 *  4. a transient [refreshError] from the full sync, and
 *  5. the user's urgency weights used for sorting.
 *
 * Sorting and filtering both happen client-side.
 *
 * The combined flow emits a fresh [HomeUiState] whenever any upstream re-emits.
 */
@OptIn(ExperimentalTime::class)
class HomeViewModel(
    private val todoItemRepository: TodoItemRepository,
    private val listRepository: ListRepository,
    private val preferencesRepository: PreferencesRepository,
    private val filters: FilterRepository,
    private val sessionManager: SessionManager,
    private val fullSync: FullSync,
) : ViewModel() {

    /** Local-only UI directives: sort mode + filter visibility. */
    private val controls = MutableStateFlow(HomeControls())

    /** Transient refresh failure message (`null` = clean). */
    private val refreshError = MutableStateFlow<String?>(null)

    /**
     * The completion queue.
     *
     * [onCheck] enqueues a [HomeCompletion]; the screen's snackbar consumer pops one at a time
     * via [onCompletionShown]. A queue (rather than a single "last completed" field) means two rapid
     * checks never clobber each other's "undo" prompt.
     */
    private val completions = MutableStateFlow<List<HomeCompletion>>(emptyList())

    /** Monotonic id source for [HomeCompletion.id] — just unique within this view-model's queue. */
    private var nextCompletionId = 0L

    /**
     * Kotlin's typed combine overloads stop at five flows, so three local streams are first merged
     * into one Triple. Nothing is emitted until every upstream has emitted once; until then
     * screens see the empty initialValue.
     */
    val uiState: StateFlow<HomeUiState> = combine(
        todoItemRepository.observeAllActiveTodoItems(),
        listRepository.observeLists(),
        combine(controls, filters.observe(FilterScope.Home), completions, ::Triple),
        refreshError,
        preferencesRepository.observeUrgencyWeights(),
    ) { items, lists, (homeControls, filter, doneList), error, weights ->
        // The signed-in user's id, or null when no user is logged in.
        val me = (sessionManager.state.value as? SessionState.LoggedIn)?.userId
        val listsById = lists.associateBy { it.id }
        // "Today" for the day-scoped hide window.
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        val filtered = items
            .filter { !it.isHiddenOn(today) }
            // Items of a list hidden from Home are dropped; items without a known list always show.
            .filter { listsById[it.listId]?.showOnHome ?: true }
            .filter { item ->
                filter.matches(item, today, { item.isMine(me, listsById[item.listId]) })
            }
        val sorted = filtered.sortedForHome(homeControls.sortMode, today, weights)
        HomeUiState(
            isLoading = false,
            // `none` of an empty list is true, so the isNotEmpty() guard keeps the banner
            // hidden when there are no lists at all.
            allListsOffHome = lists.isNotEmpty() && lists.none { it.showOnHome },
            items = sorted.map { HomeTodoItem(it, listsById[it.listId]) },
            sortMode = homeControls.sortMode,
            filtersExpanded = homeControls.filtersExpanded,
            filter = filter,
            refreshError = error,
            completions = doneList,
        )
    } .stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
        initialValue = HomeUiState(),
    )

    /**
     * Runs once per view-model instance, not on each new uiState subscriber.
     */
    init {
        // Refresh once when the view-model is created.
        viewModelScope.launch { refreshAll() }
    }

    /**
     * Runs a full sync and records whether it failed, so the screen can say it is showing
     * cached data.
     */
    private suspend fun refreshAll() {
        // A success maps to null, which clears any message left by an earlier failed run.
        refreshError.value = fullSync.run()
            .fold(
                onSuccess = { null },
                onFailure = { "Couldn't refresh everything — showing what's cached." },
            )
    }

    // ----- User intents -----

    /** Persists a new active filter set for the Home scope. */
    fun onFilterChange(filter: TodoItemFilter) {
        // uiState is not updated here; it changes when filters.observe(FilterScope.Home) re-emits
        // the stored value.
        viewModelScope.launch { filters.set(FilterScope.Home, filter) }
    }

    /**
     * Completes [item] by requesting its archive, then queues a completion for the snackbar
     * (with an undo option handled in [onCompletionShown]).
     */
    fun onCheck(item: TodoItem) {
        viewModelScope.launch { todoItemRepository.requestArchive(item.listId, item.id) }
        // The completion is queued at once, without waiting for the archive request launched
        // above, so the snackbar appears even while that request is still running or if it fails.
        completions.update { queue ->
            queue + HomeCompletion(
                id = nextCompletionId++,
                todoItemId = item.id,
                title = item.title,
            )
        }
    }

    /**
     * The screen finished showing [completion]'s snackbar — pop it from the queue. If the user
     * asked for undo, the archive is reverted first.
     */
    fun onCompletionShown(completion: HomeCompletion, undoRequested: Boolean) {
        if (undoRequested) {
            // The undo is launched but not awaited; the entry leaves the queue on the next line
            // whether or not the undo succeeds.
            viewModelScope.launch { todoItemRepository.undoArchive(completion.todoItemId) }
        }
        // Removal is by id, not by item, so completing the same item twice leaves two independent
        // entries. Removing an id already gone changes nothing.
        completions.update { queue -> queue.filterNot { it.id == completion.id } }
    }

    fun onSortModeSelected(mode: HomeSortMode) {
        // Sort mode and filter visibility live only in memory and reset when the view-model is
        // recreated.
        controls.update { it.copy(sortMode = mode) }
    }

    fun onFiltersToggle() {
        controls.update { it.copy(filtersExpanded = !it.filtersExpanded) }
    }

    private companion object {
        /**
         * Upstreams stay collected for five seconds after the last subscriber leaves, so a brief
         * resubscribe reuses the running pipeline instead of restarting it.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
