package com.cynoro.client.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.cynoro.client.core.data.notification.NotificationTapRouter
import com.cynoro.client.core.data.premium.PremiumRepository
import com.cynoro.client.core.data.profile.AvatarRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.core.data.sync.Refusals
import com.cynoro.client.core.designsystem.component.LocalAvatarImages
import com.cynoro.client.core.designsystem.component.LocalHasPremium
import com.cynoro.client.core.designsystem.component.LocalOpenPremium
import com.cynoro.client.core.designsystem.component.LocalPendingChanges
import com.cynoro.client.core.designsystem.component.LocalShowsBookmarkNames
import com.cynoro.client.core.designsystem.component.LocalTourSpots
import com.cynoro.client.core.designsystem.component.TourSpot
import com.cynoro.client.core.designsystem.component.TourSpots
import com.cynoro.client.core.designsystem.component.tourSpot
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.NotificationTarget
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.feature.home.homeScreen
import com.cynoro.client.feature.home.HomeRoute
import com.cynoro.client.feature.listdetail.ListDetailClosed
import com.cynoro.client.feature.listdetail.ListDetailPane
import com.cynoro.client.feature.listdetail.members.MembersRoute
import com.cynoro.client.feature.listdetail.members.membersScreen
import com.cynoro.client.feature.lists.listsScreen
import com.cynoro.client.feature.lists.ListsRoute
import com.cynoro.client.feature.settings.settingsScreen
import com.cynoro.client.feature.settings.SettingsRoute
import com.cynoro.client.feature.settings.StorageRoute
import com.cynoro.client.feature.todoitem.TodoItemEditRoute
import com.cynoro.client.feature.todoitem.todoItemEditScreen
import com.cynoro.client.feature.todoitem.todoItemViewScreen
import com.cynoro.client.feature.todoitem.TodoItemViewRoute
import com.cynoro.client.feature.todoitem.panel.PanelItem
import com.cynoro.client.feature.todoitem.panel.TodoItemPanelState
import com.cynoro.client.feature.todoitem.panel.WithTodoItemPanel
import org.koin.compose.koinInject
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * Top-level shell: a bottom bar on phones, a navigation rail on desktop,
 * and the app's nav graph.
 */
@Composable
fun AppShell() {
    val navController = rememberNavController()
    // Remembered above the NavHost, so panel state outlives tab switches.
    val panels = remember { DesktopPanels() }

    OpenTappedNotifications(navController, panels)

    val changeSync: ChangeSync = koinInject()
    // Reads 0 until the first count arrives.
    val pendingChanges by changeSync.observePendingCount().collectAsStateWithLifecycle(0)
    val snackbarHostState = remember { SnackbarHostState() }
    ReportRefusedChanges(changeSync, snackbarHostState)

    // The tour's spotlight targets register themselves here as they compose.
    val spots = remember { TourSpots() }
    val tour = rememberTour(navController)
    val premium: PremiumRepository = koinInject()
    val premiumStatus by premium.observeStatus().collectAsStateWithLifecycle(null)
    // null while the status is still unknown; the tour's text reads it too.
    CompositionLocalProvider(LocalTourSpots provides spots, LocalHasPremium provides premiumStatus?.isPremium) {
        Box(contentAlignment = Alignment.TopStart) {
            Shell(navController, panels, pendingChanges, snackbarHostState, remember(tour) { StartTourAction(tour) })
            // Drawn after the shell in the same Box, so the tour overlay sits on top of it.
            TourLayer(tour, spots)
        }
    }
}

/**
 * Offers the first-use tour on the Lists tab while the stored "tour seen"
 * flag reads false; finishing the tour marks it seen.
 */
@Composable
private fun rememberTour(
    navController: NavHostController,
    preferences: PreferencesRepository = koinInject(),
): TourState {
    val scope = rememberCoroutineScope()
    val tour = remember {
        // Remembered once, so onSeen keeps the scope and preferences from the first
        // composition. The save runs in that scope and is cancelled if the shell leaves
        // composition.
        TourState(onSeen = {
            scope.launch {
                preferences.markTourSeen()
            }
        })
    }
    // Starts as null until the server's flag has been fetched and stored, so the tour is not offered
    // before the real value is known.
    val seen by remember(preferences) {
        flow { preferences.refresh(); emitAll(preferences.observeTourSeen()) }
    }.collectAsStateWithLifecycle(initialValue = null)
    LaunchedEffect(seen) {
        // Only an explicit false offers the tour. Null (not loaded yet) and true do nothing.
        if (seen == false) {
            navigateToTopLevel(navController, ListsRoute)
            tour.offer()
        }
    }
    return tour
}

@Composable
private fun Shell(
    navController: NavHostController,
    panels: DesktopPanels,
    pendingChanges: Int,
    snackbarHostState: SnackbarHostState,
    onShowTour: () -> Unit,
) {
    Scaffold(
        bottomBar = { if (!usesDesktopLayout) AppBottomBar(navController) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        val avatars: AvatarRepository = koinInject()
        val premium: PremiumRepository = koinInject()
        // Refresh the premium status whenever the app resumes.
        val scope = rememberCoroutineScope()
        LifecycleResumeEffect(premium) {
            scope.launch { premium.refresh() }
            // Nothing to undo on pause.
            onPauseOrDispose { }
        }
        CompositionLocalProvider(
            LocalPendingChanges provides pendingChanges,
            LocalAvatarImages provides remember(avatars) { CachedAvatarImages(avatars) },
            LocalOpenPremium provides remember(navController) {
                { navigateToTopLevel(navController, SettingsRoute) }
            },
            LocalShowsBookmarkNames provides usesDesktopLayout,
        ) {
            // Keyboard shortcuts only exist on desktop.
            val withShortcuts = if (usesDesktopLayout) {
                // The shortcuts sit on the Row, so they cover both the rail and the content.
                Modifier.appShortcuts { shortcut -> follow(navController, shortcut, panels) }
            } else {
                Modifier
            }
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .consumeWindowInsets(innerPadding)
                    .then(withShortcuts),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                if (usesDesktopLayout) {
                    AppNavigationRail(navController)
                    VerticalDivider(color = MaterialTheme.colorScheme.outline)
                }
                // Takes whatever width the rail and divider leave.
                AppNavHost(navController, panels, Modifier.weight(1f), onShowTour)
            }
        }
    }
}

@Composable
private fun AppNavHost(navController: NavHostController, panels: DesktopPanels, modifier: Modifier, onShowTour: () -> Unit) {
    NavHost(
        navController = navController,
        startDestination = ListsRoute,
        modifier = modifier,
    ) {
        homeScreen(
            { listId, todoItemId -> navController.openTodoItem(panels.home, listId, todoItemId) },
        ) { content ->
            if (usesDesktopLayout) {
                // Home has no list of its own, so the panel gets null as its list.
                WithTodoItemPanel(panels.home, null, content = content)
            } else {
                content()
            }
        }
        listsScreen(usesDesktopLayout) { listId, onClosed, newTodoItemRequests ->
            ListPane(listId, newTodoItemRequests, navController, panels, onClosed)
        }
        settingsScreen(
            { navController.navigate(StorageRoute) },
            {
                // The tour starts on the Lists tab.
                navigateToTopLevel(navController, ListsRoute)
                onShowTour()
            },
            { navController.popBackStack() },
            { attachment ->
                navController.navigate(
                    TodoItemViewRoute(attachment.listId.value, attachment.todoItemId.value, attachment.archived),
                )
            },
            ComposableSingletonsAppShell.changePasswordSection,
        )
        membersScreen(
            { navController.popBackStack() },
            { navController.popBackStack<ListsRoute>(inclusive = false) },
        )
        todoItemViewScreen(
            { navController.popBackStack() },
            { listId, todoItemId -> navController.navigate(TodoItemEditRoute(listId.value, todoItemId.value)) },
        )
        todoItemEditScreen({ navController.popBackStack() })
    }
}

@Composable
private fun ListPane(
    listId: ListId,
    newTodoItemRequests: Int,
    navController: NavHostController,
    panels: DesktopPanels,
    onClosed: (Boolean) -> Unit,
) {
    val pane: @Composable () -> Unit = {
        ListDetailPane(
            listId,
            ComposableSingletonsAppShell.quickCreateSheet,
            { itemListId, todoItemId -> navController.openTodoItem(panels.lists, itemListId, todoItemId) },
            { itemListId, todoItemId ->
                navController.openTodoItem(panels.lists, itemListId, todoItemId, archived = true)
            },
            { membersListId -> navController.navigate(MembersRoute(membersListId.value)) },
            { reason -> onClosed(reason == ListDetailClosed.GONE) },
            newTodoItemRequests,
            if (usesDesktopLayout) shortcutLabel("N") else null,
        )
    }
    if (!usesDesktopLayout) {
        pane()
    } else {
        // Close an item panel left over from a different list.
        LaunchedEffect(listId) {
            // A missing item also reads as a different list, so close() is called then too.
            if (panels.lists.item?.listId != listId) panels.lists.close()
        }
        WithTodoItemPanel(panels.lists, listId, content = pane)
    }
}

/**
 * Opens an item in the desktop side panel, or as its own screen on phones.
 */
internal fun NavHostController.openTodoItem(
    panel: TodoItemPanelState,
    listId: ListId,
    todoItemId: TodoItemId,
    archived: Boolean = false,
) {
    if (usesDesktopLayout) {
        panel.open(PanelItem(listId, todoItemId, archived))
    } else {
        navigate(TodoItemViewRoute(listId.value, todoItemId.value, archived))
    }
}

/**
 * Shows a snackbar for each batch of changes the server refused.
 */
@Composable
private fun ReportRefusedChanges(
    changeSync: ChangeSync,
    snackbarHostState: SnackbarHostState,
    premium: PremiumRepository = koinInject(),
    lists: ListRepository = koinInject(),
) {
    LaunchedEffect(changeSync) {
        changeSync.refusals.collect { refusals ->
            launch { snackbarHostState.showSnackbar(refusedChangesMessage(refusals)) }
            // Premium status is reloaded only when the free-tier limit caused a refusal.
            if (refusals.overFreeTier > 0) premium.refresh()
            // Lists are reloaded after every batch of refusals.
            lists.refresh()
        }
    }
}

/** The snackbar text for a batch of refused changes, naming the free-tier
 *  limit when it caused some or all of them. */
internal fun refusedChangesMessage(refusals: Refusals): String {
    val count = refusals.count
    val changes = if (count == 1) "1 change" else "$count changes"
    // The order matters: the free-tier cases are checked before the count. For example, 3 changes
    // with 3 over the free tier reads "3 changes couldn't be saved: the free-tier limit was
    // reached". With 1 of the 3 over, the "some because" text is shown. 1 change with none over
    // reads "1 change couldn't be saved — it was undone".
    return when {
        refusals.overFreeTier == count ->
            "$changes couldn't be saved: the free-tier limit was reached"
        refusals.overFreeTier > 0 ->
            "$changes couldn't be saved and were undone, some because the free-tier limit was reached"
        count == 1 ->
            "1 change couldn't be saved — it was undone"
        else ->
            "$count changes couldn't be saved — they were undone"
    }
}

/**
 * Navigates to the target of a tapped notification, then tells the router
 * it was consumed.
 */
@Composable
private fun OpenTappedNotifications(
    navController: NavHostController,
    panels: DesktopPanels,
    router: NotificationTapRouter = koinInject(),
) {
    val pending by router.pending.collectAsStateWithLifecycle()
    // Keyed on the pending target, so the effect runs once per new target. A null target does
    // nothing.
    LaunchedEffect(pending) {
        val target = pending ?: return@LaunchedEffect
        when (target) {
            is NotificationTarget.ShowList ->
                openOnListsTab(navController, "openList", target.listId)
            is NotificationTarget.ShowTodoItem -> {
                // Land on the list first, then open the item over it.
                openOnListsTab(navController, "openList", target.listId)
                // On desktop the item opens in the Lists side panel, once the Lists tab has taken the
                // request, so the pane of the List shown before doesn't close it as a leftover. On
                // phones it is pushed as a screen above the list.
                if (usesDesktopLayout) {
                    navController.getBackStackEntry<ListsRoute>().savedStateHandle
                        .getStateFlow<ListId?>("openList", null).first { it == null }
                    panels.lists.open(PanelItem(target.listId, target.todoItemId))
                } else {
                    navController.navigate(TodoItemViewRoute(target.listId.value, target.todoItemId.value))
                }
            }
            NotificationTarget.ShowInvitations ->
                openOnListsTab(navController, "openInvitations", true)
            NotificationTarget.ShowSettings ->
                navigateToTopLevel(navController, SettingsRoute)
            NotificationTarget.ShowHome -> navigateToTopLevel(navController, HomeRoute)
        }
        // The router is told only after the navigation calls above have run.
        router.consumed(target)
    }
}

@Composable
private fun AppBottomBar(navController: NavHostController) {
    val currentDestination = navController.currentBackStackEntryAsState().value?.destination
    NavigationBar {
        TopLevelDestination.entries.forEach { destination ->
            val selected = currentDestination?.hierarchy?.any { it.hasRoute(destination.routeClass) } == true
            NavigationBarItem(
                selected = selected,
                onClick = { navigateToTopLevel(navController, destination.route) },
                icon = { Icon(destination.icon, contentDescription = null) },
                modifier = destination.tourSpot(),
                label = { Text(destination.label) },
            )
        }
    }
}

@Composable
private fun AppNavigationRail(navController: NavHostController) {
    val currentDestination = navController.currentBackStackEntryAsState().value?.destination

    @Composable
    fun Item(destination: TopLevelDestination) {
        RailItem(
            destination = destination,
            selected = currentDestination?.hierarchy?.any { it.hasRoute(destination.routeClass) } == true,
            onClick = { navigateToTopLevel(navController, destination.route) },
        )
    }

    NavigationRail(modifier = Modifier.fillMaxHeight()) {
        Item(TopLevelDestination.HOME)
        Item(TopLevelDestination.LISTS)
        // Pushes Settings to the bottom of the rail.
        Spacer(Modifier.weight(1f))
        Item(TopLevelDestination.SETTINGS)
    }
}

/**
 * A rail entry whose tooltip names the tab and, if it has one, its
 * keyboard shortcut.
 */
@Composable
private fun RailItem(
    destination: TopLevelDestination,
    selected: Boolean,
    onClick: () -> Unit,
) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
            TooltipAnchorPosition.End,
        ),
        tooltip = {
            PlainTooltip {
                // Copied to a local so the null check smart-casts.
                val shortcut = destination.shortcut
                val label = if (shortcut != null) {
                    "${destination.label} (${shortcutLabel(shortcut)})"
                } else {
                    destination.label
                }
                Text(label)
            }
        },
        state = rememberTooltipState(),
    ) {
        NavigationRailItem(
            selected = selected,
            onClick = onClick,
            icon = { Icon(destination.icon, contentDescription = destination.label) },
            modifier = destination.tourSpot(),
        )
    }
}

/** The tour spotlights the Home tab. */
private fun TopLevelDestination.tourSpot(): Modifier =
    if (this == TopLevelDestination.HOME) Modifier.tourSpot(TourSpot.HomeTab) else Modifier

/**
 * Carries out a desktop keyboard shortcut.
 */
private fun follow(
    navController: NavHostController,
    shortcut: Shortcut,
    panels: DesktopPanels,
) {
    when (shortcut) {
        Shortcut.Settings -> navigateToTopLevel(navController, SettingsRoute)
        Shortcut.ClosePanel -> {
            // Only the panel of the tab that is showing is closed. Elsewhere the shortcut does
            // nothing.
            if (navController.currentDestination?.hasRoute(ListsRoute::class) == true) {
                panels.lists.close()
            }
            if (navController.currentDestination?.hasRoute(HomeRoute::class) == true) {
                panels.home.close()
            }
        }
        Shortcut.NewList -> openOnListsTab(navController, "newList", true)
        Shortcut.NewTodoItem -> {
            // Lists only; the screen reacts to each increment of the counter.
            if (navController.currentDestination?.hasRoute(ListsRoute::class) == true) {
                // The counter counts up (0 → 1, then 1 → 2), so every press stores a new value and
                // the screen sees it. Writing a fixed value would look unchanged on the second
                // press.
                val handoff = navController.getBackStackEntry<ListsRoute>()
                    .savedStateHandle["newTodoItem"] ?: 0
                navController.getBackStackEntry<ListsRoute>()
                    .savedStateHandle["newTodoItem"] = handoff + 1
            }
        }
        is Shortcut.OpenBookmark ->
            openOnListsTab(navController, "openBookmark", shortcut.number)
    }
}

/** Switches to the Lists tab and leaves a request for it in its saved state. */
private fun openOnListsTab(
    navController: NavHostController,
    key: String,
    value: Any,
) {
    navigateToTopLevel(navController, ListsRoute)
    // A screen restored above the Lists pane (Members) would hide what the request shows.
    navController.popBackStack<ListsRoute>(inclusive = false)
    // Navigating first puts the Lists entry on the back stack before the request is written.
    // getBackStackEntry throws when no entry for the route is on the back stack.
    navController.getBackStackEntry<ListsRoute>().savedStateHandle[key] = value
}

/** Switches tabs, saving and restoring each tab's back stack. */
private fun navigateToTopLevel(navController: NavHostController, route: Any) {
    navController.navigate(route) {
        // Pops everything above the start destination and saves it, so each tab keeps its own back
        // stack. launchSingleTop stops a second copy of a tab that is already showing, and
        // restoreState brings back the target tab's saved stack.
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
