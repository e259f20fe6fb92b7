package com.cynoro.client.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.error.failureMessage
import com.cynoro.client.core.data.legal.appPageUrl
import com.cynoro.client.core.data.premium.PremiumRepository
import com.cynoro.client.core.model.PremiumPlan
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State for the premium screen. It owns no subscription state of its own: the plan is the shared
 * status straight off [PremiumRepository.observeStatus], so an unlock anywhere reflects here.
 *
 * [onSubscribe] fetches a checkout link and resolves to a plain [open] of its URL, and [onManage]
 * does the same for the billing portal.
 */
class PremiumViewModel(
    private val premium: PremiumRepository,
) : ViewModel() {

    private val local = MutableStateFlow(PremiumUiState())

    /**
     * Every emission replaces local's status with the repository's. Upstream collection stops 5000
     * ms after the last subscriber leaves.
     */
    val uiState: StateFlow<PremiumUiState> =
        combine(local, premium.observeStatus()) { state, status -> state.copy(status = status) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), PremiumUiState())

    /** Re-reads the plan from the repository; the result itself is not used. */
    fun onResume() {
        viewModelScope.launch { premium.refresh() }
    }

    fun onStartTrial() {
        act("Couldn't start the trial") { premium.startTrial() }
    }

    fun onSubscribe(plan: PremiumPlan, isDark: Boolean) {
        act("Couldn't open the checkout") {
            // The URL is opened only on success; a failure passes through map unchanged and
            // becomes the error.
            premium.checkoutLink(plan).map { open(appPageUrl(it, isDark)) }
        }
    }

    fun onManage() {
        act("Couldn't open your subscription") {
            premium.portalLink().map(::open)
        }
    }

    /** Clears [PremiumUiState.linkToOpen] once the link has been opened - it is a one-shot event. */
    fun onLinkOpened() {
        // Leaves isWorking and error as they are.
        local.update { it.copy(linkToOpen = null) }
    }

    /**
     * The single exit for every link this screen opens: the URL is published through
     * [PremiumUiState.linkToOpen] until the screen consumes it via [onLinkOpened].
     */
    private fun open(url: String) {
        local.update { it.copy(linkToOpen = url) }
    }

    /**
     * Runs [action] unless another one is already in progress. No need to set
     * [PremiumUiState.status] from the result: that arrives through the shared flow.
     */
    private fun act(what: String, action: suspend () -> Result<Unit>) {
        // A second action while one is running is dropped, not queued, and starting one clears the
        // previous error.
        if (local.value.isWorking) return
        local.update { it.copy(isWorking = true, errorMessage = null) }
        viewModelScope.launch {
            val result = action()
            // A success yields a null error, so the message clears; isWorking is reset whether the
            // action failed or not.
            local.update { it.copy(isWorking = false, errorMessage = result.exceptionOrNull()?.failureMessage(what)) }
        }
    }

    private companion object {
        const val STOP_TIMEOUT_MILLIS = 5000L
    }
}
