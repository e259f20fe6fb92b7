/*
 * Builds the settings screen. The first overload reads state and the logout prompt from the view
 * model and passes them, with its handler methods, to the second overload, which has no state of
 * its own. The second overload lays out every section in a fixed order inside one scrolling
 * column. The logout dialog sits outside that column and is shown whenever a prompt is present.
 * Sections built elsewhere arrive as composable slots with empty defaults, so the stateless
 * overload can be previewed with only its required arguments.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import com.cynoro.client.core.model.Appearance
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.ReminderOffset
import org.koin.compose.viewmodel.koinViewModel

/**
 * Stateful entry point that resolves the view model through Koin unless one is passed in, and
 * forwards navigation callbacks from its caller.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel = koinViewModel(),
    onOpenStorage: () -> Unit = {},
    onShowTour: () -> Unit = {},
    // Slot rendered inside the profile section, between the profile form and account deletion.
    changePassword: @Composable () -> Unit = {},
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so
    // updates emitted in the background are seen only when the screen is visible again.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val logoutPrompt by viewModel.logoutPrompt.collectAsStateWithLifecycle()

    // The dialog keeps no visibility flag of its own. It stays on screen exactly as long as the
    // logoutPrompt flow holds a non-null value, so closing it depends on the view model emitting
    // null.
    logoutPrompt?.let { prompt ->
        LogoutDialog(
            prompt = prompt,
            onConfirm = viewModel::onLogoutConfirm,
            onDismiss = viewModel::onLogoutDismiss,
        )
    }

    // Groups the three urgency callbacks into one value so the stateless overload and
    // UrgencySection take a single parameter instead of three.
    val urgencyActions =
        UrgencyActions(
            onChange = viewModel::onUrgencyChange,
            onChangeFinished = viewModel::onUrgencyChangeFinished,
            onReset = viewModel::onUrgencyReset,
        )

    // Delegates to the stateless overload. The profile slot composes ProfileSection, then the
    // injected changePassword content, then DeleteAccountSection, in that order.
    SettingsScreen(
        uiState = uiState,
        onCategoryToggle = viewModel::onCategoryToggle,
        onOpenNotificationSettings = viewModel::onOpenNotificationSettings,
        onOpenExactReminderSettings = viewModel::onOpenExactReminderSettings,
        onLogout = viewModel::onLogout,
        urgencyActions = urgencyActions,
        onAppearanceChange = viewModel::onAppearanceChange,
        onHideNavigationBarChange = viewModel::onHideNavigationBarChange,
        onDefaultReminderOffsetChange = viewModel::onDefaultReminderOffsetChange,
        profileSection = {
            ProfileSection()
            changePassword()
            DeleteAccountSection()
        },
        aboutSection = { AboutSection() },
        premiumSection = { PremiumSection() },
        dailyDigestSection = { DailyDigestSection() },
        onOpenStorage = onOpenStorage,
        onShowTour = onShowTour,
    )
}

/**
 * Stateless layout. It reads only uiState and reports every user action through callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    uiState: SettingsUiState,
    onCategoryToggle: (NotificationCategory, Boolean) -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenExactReminderSettings: () -> Unit,
    onLogout: () -> Unit,
    urgencyActions: UrgencyActions,
    onAppearanceChange: (Appearance) -> Unit = {},
    onHideNavigationBarChange: (Boolean) -> Unit = {},
    onDefaultReminderOffsetChange: (ReminderOffset) -> Unit = {},
    profileSection: @Composable () -> Unit = {},
    aboutSection: @Composable () -> Unit = {},
    premiumSection: @Composable () -> Unit = {},
    dailyDigestSection: @Composable () -> Unit = {},
    onOpenStorage: () -> Unit = {},
    onShowTour: () -> Unit = {},
) {
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Settings") })
        },
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
        ) {
            // The Profile heading is drawn here rather than inside the slot, so an empty profile
            // slot still shows the heading.
            SectionHeading("Profile")
            profileSection()
            HorizontalDivider(modifier = Modifier.padding(top = 16.dp))
            premiumSection()
            HorizontalDivider(modifier = Modifier.padding(top = 16.dp))
            NotificationsSection(
                uiState = uiState,
                onCategoryToggle = onCategoryToggle,
                onOpenNotificationSettings = onOpenNotificationSettings,
                onOpenExactReminderSettings = onOpenExactReminderSettings,
                onDefaultReminderOffsetChange = onDefaultReminderOffsetChange,
            )
            // There is no divider before this slot, so the daily digest content reads as part of
            // the notifications block. NotificationsSection leaves the DAILY_DIGEST toggle out for
            // this reason.
            dailyDigestSection()
            HorizontalDivider(modifier = Modifier.padding(top = 16.dp))
            AppearanceSection(
                current = uiState.appearance,
                onChange = onAppearanceChange,
            )
            HorizontalDivider(modifier = Modifier.padding(top = 16.dp))
            UrgencySection(
                urgency = uiState.urgency,
                error = uiState.urgencyError,
                actions = urgencyActions,
            )
            // Both the divider and DeviceSection depend on canHideNavigationBar. Because every
            // divider sits before its section, hiding this one leaves no doubled divider.
            if (uiState.canHideNavigationBar) {
                HorizontalDivider(modifier = Modifier.padding(top = 16.dp))
                DeviceSection(
                    hideNavigationBar = uiState.hideNavigationBar,
                    onHideNavigationBarChange = onHideNavigationBarChange,
                )
            }
            HorizontalDivider(modifier = Modifier.padding(top = 16.dp))
            StorageRow(onOpenStorage = onOpenStorage)
            HorizontalDivider(modifier = Modifier.padding(top = 16.dp))
            TourRow(onShowTour = onShowTour)
            HorizontalDivider(modifier = Modifier.padding(top = 16.dp))
            aboutSection()
            // The extra bottom padding spaces the last divider away from the logout button.
            HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 24.dp))
            OutlinedButton(
                onClick = onLogout,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text("Log out")
            }
        }
    }
}

/**
 * Confirmation dialog shown before logging out. Warns when local changes have not
 * synced yet and keeps the confirm button disabled while the check is running.
 */
@Composable
fun LogoutDialog(
    prompt: LogoutPrompt,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // unsyncedChanges drives both the button label and the body text.
    val unsynced = prompt.unsyncedChanges
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !prompt.checking) {
                // Any positive count relabels the button as "Log out anyway". A count of zero or
                // below keeps the plain label.
                Text(if (unsynced > 0) "Log out anyway" else "Log out")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Log out?") },
        text = {
            Text(
                when {
                    // checking is tested first, so the syncing message wins over any count.
                    // Together with the disabled confirm button, this stops a logout from being
                    // confirmed against an outdated count.
                    prompt.checking -> "Syncing your latest changes…"
                    // The count picks the wording. For example, 1 gives the singular sentence, 3
                    // gives "3 changes haven't synced yet…", and 0 falls through to the
                    // reassurance text.
                    unsynced == 1 -> "1 change hasn't synced yet and will be lost if you log out."
                    unsynced > 1 -> "$unsynced changes haven't synced yet and will be lost if you log out."
                    else -> "You can log back in at any time."
                },
            )
        },
    )
}

/** Entry point into the storage screen. */
@Composable
private fun StorageRow(onOpenStorage: () -> Unit) {
    SectionHeading("Storage")
    TextButton(onClick = onOpenStorage) { Text("Storage management") }
}

/** Lets the user replay the app tour on demand. */
@Composable
private fun TourRow(onShowTour: () -> Unit) {
    SectionHeading("Tour")
    TextButton(onClick = onShowTour) { Text("See the app tour again") }
}

/**
 * Renders permission warnings first, then one switch per category, then the default reminder row.
 */
@Composable
private fun NotificationsSection(
    uiState: SettingsUiState,
    onCategoryToggle: (NotificationCategory, Boolean) -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenExactReminderSettings: () -> Unit,
    onDefaultReminderOffsetChange: (ReminderOffset) -> Unit,
) {
    Column {
        SectionHeading("Notifications")

        // The two permission checks are independent, so both hints can appear together, in this
        // order.
        if (uiState.notificationsBlocked) {
            PermissionHint(
                message = "Notifications are blocked for Cynoro in the system settings.",
                actionLabel = "Open settings",
                onAction = onOpenNotificationSettings,
            )
        }
        if (uiState.exactRemindersBlocked) {
            PermissionHint(
                message = "Reminders may arrive a few minutes late until exact alarms are allowed.",
                actionLabel = "Allow exact alarms",
                onAction = onOpenExactReminderSettings,
            )
        }

        // DAILY_DIGEST is left out here; it is handled by the separate daily digest section.
        NotificationCategory.entries
            .filter { it != NotificationCategory.DAILY_DIGEST }
            .forEach { category ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = category.displayName(), modifier = Modifier.weight(1f))
                    // Map.getValue throws NoSuchElementException when a key is missing.
                    // uiState.categories must therefore hold an entry for every category except
                    // DAILY_DIGEST, or this row crashes during composition.
                    Switch(
                        checked = uiState.categories.getValue(category),
                        onCheckedChange = { enabled -> onCategoryToggle(category, enabled) },
                    )
                }
            }

        DefaultReminderRow(
            current = uiState.defaultReminderOffset,
            error = uiState.defaultReminderError,
            onChange = onDefaultReminderOffsetChange,
        )
    }
}

/**
 * Shows a warning in the theme's error color with a button below it that hands control back
 * through onAction.
 */
@Composable
private fun PermissionHint(
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
) {
    Column(modifier = Modifier.padding(bottom = 12.dp)) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = onAction) { Text(actionLabel) }
    }
}

/**
 * Because this is a when expression, it must cover every entry. Adding a new category therefore
 * needs a label here before the code compiles.
 */
private fun NotificationCategory.displayName(): String =
    when (this) {
        NotificationCategory.DUE_DATE_REMINDER -> "Due-date reminders"
        NotificationCategory.ASSIGNMENT -> "Assignments"
        NotificationCategory.INVITATIONS -> "Invitations to a List"
        NotificationCategory.DAILY_DIGEST -> "Daily digest"
    }

/**
 * Passes only the required arguments, so every slot renders empty and the optional handlers do
 * nothing. Rendering still needs the default SettingsUiState to supply a categories entry for each
 * shown switch.
 */
@Preview
@Composable
private fun SettingsScreenPreview() {
    CynoroTheme {
        SettingsScreen(
            uiState = SettingsUiState(),
            onCategoryToggle = { _, _ -> },
            onOpenNotificationSettings = {},
            onOpenExactReminderSettings = {},
            onLogout = {},
            urgencyActions = UrgencyActions(
                onChange = {},
                onChangeFinished = {},
                onReset = {},
            ),
        )
    }
}
