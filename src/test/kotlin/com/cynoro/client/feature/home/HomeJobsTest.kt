package com.cynoro.client.feature.home

import com.cynoro.client.core.data.eventually
import com.cynoro.client.core.data.newList
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.serverItems
import com.cynoro.client.core.data.withClient
import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.ListIcon
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.PriorityChoice
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemFilter
import com.cynoro.client.feature.lists.screens
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

/** One test per Home job, through HomeViewModel as Koin creates it, against the stub server. */
class HomeJobsTest {

    /**
     * Due dates are built relative to the real current day, so the expected due-date order holds
     * whenever the test runs.
     */
    private val today = Clock.System.todayIn(TimeZone.currentSystemDefault())

    @Test
    fun itemsOfEveryListShownOnHomeAreSortedAndFiltered() = withClient(extraModules = listOf(homeFeatureModule)) {
        val items = get<TodoItemRepository>()
        val home = newList("Home")
        val work = newList("Work")
        // showOnHome = false keeps this list, and its HIGH item, off Home.
        val someday = get<ListRepository>().createList("Someday", ListIcon("💤"), showOnHome = false).getOrThrow()
        items.createTodoItem(home, TodoItemDraft("Water plants", dueDate = today.plus(DatePeriod(days = 1)), priority = Priority.LOW)).getOrThrow()
        items.createTodoItem(work, TodoItemDraft("Send report", dueDate = today.plus(DatePeriod(days = 3)), priority = Priority.HIGH)).getOrThrow()
        items.createTodoItem(work, TodoItemDraft("Tidy desk")).getOrThrow()
        items.createTodoItem(someday, TodoItemDraft("Learn piano", priority = Priority.HIGH)).getOrThrow()
        screens {
            val homeScreen = open<HomeViewModel>({ it.uiState })
            val titles = { homeScreen.uiState.value.items.map { it.item.title } }

            // Default due-date order: tomorrow, then three days out, then the undated item.
            eventually(read = titles) { it == listOf("Water plants", "Send report", "Tidy desk") }
            // Each row carries its list, and only Home and Work appear.
            assertEquals(setOf(home, work), homeScreen.uiState.value.items.map { it.list?.id }.toSet())

            homeScreen.onSortModeSelected(HomeSortMode.PRIORITY)
            // Priority order: HIGH, then LOW, then the item without a priority.
            eventually(read = titles) { it == listOf("Send report", "Water plants", "Tidy desk") }

            homeScreen.onFilterChange(TodoItemFilter(priorities = setOf(PriorityChoice.HIGH, PriorityChoice.NONE)))
            // Filtering to HIGH and NONE drops the LOW item and keeps the order of the rest.
            eventually(read = titles) { it == listOf("Send report", "Tidy desk") }
        }
    }

    @Test
    fun itemCompletedOnHomeIsArchivedUnlessUndone() = withClient(extraModules = listOf(homeFeatureModule)) {
        val items = get<TodoItemRepository>()
        val listId = newList("Home")
        items.createTodoItem(listId, TodoItemDraft("Water plants")).getOrThrow()
        items.createTodoItem(listId, TodoItemDraft("Take out bins")).getOrThrow()
        screens {
            val homeScreen = open<HomeViewModel>({ it.uiState })
            val shown = eventually(read = { homeScreen.uiState.value.items }) { it.size == 2 }.map { it.item }

            shown.forEach { homeScreen.onCheck(it) }
            // Both checked items leave the list and wait as completions until they are shown.
            val state = eventually(read = { homeScreen.uiState.value }) { it.items.isEmpty() && it.completions.size == 2 }
            // sortedBy on a boolean puts false first, so "Water plants" leads and the pair
            // destructures as plants, bins.
            val (plants, bins) = state.completions.sortedBy { it.title != "Water plants" }
            // Undo for bins puts it back; plants is let go and should be archived.
            homeScreen.onCompletionShown(bins, undoRequested = true)
            homeScreen.onCompletionShown(plants, undoRequested = false)

            eventually(read = { homeScreen.uiState.value }) { s -> s.completions.isEmpty() && s.items.map { it.item.title } == listOf("Take out bins") }
            // The server copy is awaited too, since archiving happens after the completion is
            // shown.
            eventually(read = { serverItems(listId).map { it.title } }) { it == listOf("Take out bins") }
        }
    }
}
