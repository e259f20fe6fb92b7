package com.cynoro.client.feature.settings

import com.cynoro.client.core.model.PremiumStatus

// Premium section state on the Settings screen.
data class PremiumUiState(
    val status: PremiumStatus? = null,
    val isWorking: Boolean = false,
    val errorMessage: String? = null,
    val linkToOpen: String? = null,
)
