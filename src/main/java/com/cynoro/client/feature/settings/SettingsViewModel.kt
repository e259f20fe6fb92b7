package com.cynoro.client.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.device.SystemBarsPreference
import com.cynoro.client.core.data.error.failureMessage
import com.cynoro.client.core.data.notification.NotificationCapabilities
import com.cynoro.client.core.data.repository.AppearanceRepository
import com.cynoro.client.core.data.repository.NotificationSettingsRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.core.model.Appearance
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.UrgencyWeights
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Drives the Settings screen: per-category notification toggles, urgency
 * weights, the default reminder offset, appearance, the navigation-bar
 * toggle and logout.
 *
 *  - **Logout** is guarded by an explicit confirmation. When requested, the
 *    dialog first shows how many local changes have **not** reached the
 *    server yet, then asks to confirm. See [onLogout] / [onLogoutConfirm].
 *  - **Appearance** — the [onAppearanceChange] toggle, persisted through
 *    [AppearanceRepository].
 *  - **Navigation bar** — the [onHideNavigationBarChange] toggle, stored in
 *    [SystemBarsPreference].
 */
class SettingsViewModel(
    private val sessionManager: SessionManager,
    private val changeSync: ChangeSync,
    private val notificationSettings: NotificationSettingsRepository,
    private val capabilities: NotificationCapabilities,
    private val preferences: PreferencesRepository,
    private val appearanceRepository: AppearanceRepository,
    private val systemBars: SystemBarsPreference,
) : ViewModel() {

    /** Local-only drag state for the urgency sliders; cleared once a save finishes. */
    private val urgencyDraft = MutableStateFlow<UrgencyWeights?>(null)
    /**
     * Each section has its own error, so a failed urgency save never shows under the reminder
     * offset and the reverse.
     */
    private val urgencyError = MutableStateFlow<String?>(null)
    private val defaultReminderError = MutableStateFlow<String?>(null)

    /** Non-null while the logout confirmation should be shown. */
    private val _logoutPrompt = MutableStateFlow<LogoutPrompt?>(null)
    val logoutPrompt: StateFlow<LogoutPrompt?> = _logoutPrompt.asStateFlow()

    /**
     * Until the first combined emission, subscribers see the defaults from SettingsUiState().
     */
    val uiState: StateFlow<SettingsUiState> = combine(
        notificationSettings.observeEnabled(),
        capabilities.notificationsAllowed,
        capabilities.exactRemindersAllowed,
        // An in-flight slider drag takes precedence over the saved weights.
        combine(preferences.observeUrgencyWeights(), urgencyDraft) { saved, draft -> draft ?: saved },
        // The remaining settings are grouped so the outer combine stays within its five-flow overload.
        combine(
            urgencyError,
            appearanceRepository.observeAppearance(),
            systemBars.hideNavigationBar,
            preferences.observeDefaultReminderOffset(),
            defaultReminderError,
            ::OtherSettings,
        ),
    ) { enabled, notificationsAllowed, exactAllowed, resolvedWeights, other ->
        SettingsUiState(
            categories = enabled,
            notificationsBlocked = !notificationsAllowed,
            exactRemindersBlocked = !exactAllowed,
            urgency = resolvedWeights,
            urgencyError = other.urgencyError,
            appearance = other.appearance,
            canHideNavigationBar = systemBars.isSupported(),
            hideNavigationBar = other.hideNavigationBar,
            defaultReminderOffset = other.defaultReminderOffset,
            defaultReminderError = other.defaultReminderError,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), SettingsUiState())

    init {
        // Refresh the stored preferences; the result is ignored.
        viewModelScope.launch { preferences.refresh() }
    }

    /**
     * Fired per slider tick while dragging. Updates the local draft instantly
     * (no network) and clears a stale error, but does **not** persist.
     */
    fun onUrgencyChange(weights: UrgencyWeights) {
        urgencyError.value = null
        urgencyDraft.value = weights
    }

    /** Fired when a slider drag ends (release): persist the draft. */
    fun onUrgencyChangeFinished() {
        // A null draft means no drag has happened since the last save finished, so nothing is
        // written.
        urgencyDraft.value?.let { save(it) }
    }

    /** Fired from the "Restore defaults" action: persist all-defaults. */
    fun onUrgencyReset() = save(UrgencyWeights())

    /** Persists [weights]; surfaces a failure and clears the draft either way. */
    private fun save(weights: UrgencyWeights) {
        // The stale error is cleared before the save runs, so only this save's failure can be
        // shown.
        urgencyError.value = null
        viewModelScope.launch {
            preferences.setUrgencyWeights(weights)
                .onFailure {
                    urgencyError.value = it.failureMessage("Couldn't save")
                }
            // The draft is cleared whether the save succeeded or not. The sliders then show the
            // stored weights, so a failed save snaps back to the last persisted values.
            urgencyDraft.value = null
        }
    }

    /**
     * Persists the default reminder offset [offset]. A single selection saves
     * at once; on failure the error is surfaced.
     */
    fun onDefaultReminderOffsetChange(offset: ReminderOffset) {
        // Clears the previous failure so the error reflects only the latest selection.
        defaultReminderError.value = null
        viewModelScope.launch {
            preferences.setDefaultReminderOffset(offset).onFailure {
                defaultReminderError.value = it.failureMessage("Couldn't save")
            }
        }
    }

    /** Persists the [appearance] choice through the repository. */
    fun onAppearanceChange(appearance: Appearance) {
        viewModelScope.launch {
            appearanceRepository.setAppearance(appearance)
        }
    }

    /** Flips the navigation-bar toggle; [hidden] is stored in [SystemBarsPreference]. */
    fun onHideNavigationBarChange(hidden: Boolean) {
        // Called directly rather than in a coroutine; the new value arrives through the
        // hideNavigationBar flow.
        systemBars.setHideNavigationBar(hidden)
    }

    /** Flips one per-category switch; fire-and-forget. */
    fun onCategoryToggle(category: NotificationCategory, enabled: Boolean) {
        viewModelScope.launch { notificationSettings.setEnabled(category, enabled) }
    }

    /** Opens the OS notification settings for the "turned off" block action. */
    fun onOpenNotificationSettings() = capabilities.openNotificationSettings()

    /** Opens the OS "Alarms & reminders" settings for the exact-reminder block action. */
    fun onOpenExactReminderSettings() = capabilities.openExactReminderSettings()

    // --- Account / logout -------------------------------------------------

    /**
     * Called from the logout button. Opens the confirmation immediately, then
     * in the background flushes pending edits and reports how many changes
     * have **not** reached the server yet so the user can decide before
     * confirming the destructive action.
     */
    fun onLogout() {
        // The prompt opens before the flush starts, so the dialog appears at once instead of after
        // up to 10 s.
        _logoutPrompt.value = LogoutPrompt()
        viewModelScope.launch {
            // The flush is capped at FLUSH_TIMEOUT_MILLIS. On timeout the count below is still
            // read, so it reports whatever is left in the queue at that point.
            withTimeoutOrNull(FLUSH_TIMEOUT_MILLIS) { changeSync.flush() }
            // Reads a single snapshot of the pending count rather than following later changes.
            val pending = changeSync.observePendingCount().first()
            // Only replaces a prompt that is still open. If the user dismissed or confirmed during
            // the flush, the prompt stays null and the dialog does not reopen.
            _logoutPrompt.value?.let {
                _logoutPrompt.value = LogoutPrompt(checking = false, unsyncedChanges = pending)
            }
        }
    }

    /** Confirms logout and signs the user out. */
    fun onLogoutConfirm() {
        // The prompt is cleared before logout starts, which also makes an in-flight pending check
        // skip its update.
        _logoutPrompt.value = null
        viewModelScope.launch { sessionManager.logout() }
    }

    /** Cancels the logout confirmation without signing out. */
    fun onLogoutDismiss() {
        _logoutPrompt.value = null
    }

    private companion object {
        /**
         * Keeps the upstream flows alive for 5 s after the last subscriber leaves, so a brief
         * unsubscribe does not restart them.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L

        /** Upper bound for the best-effort pre-logout flush before checking the queue. */
        const val FLUSH_TIMEOUT_MILLIS = 10_000L
    }
}
