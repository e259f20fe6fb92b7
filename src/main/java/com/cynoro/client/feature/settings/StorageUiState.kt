package com.cynoro.client.feature.settings

import com.cynoro.client.core.model.LargeAttachment
import com.cynoro.client.core.model.StorageOverview

/**
 * What the storage screen renders. [confirmingDelete] is the attachment
 * awaiting delete confirmation, if any.
 */
data class StorageUiState(
    val isLoading: Boolean = true,
    val overview: StorageOverview? = null,
    val offline: Boolean = false,
    val errorMessage: String? = null,
    val ownsNoLists: Boolean = false,
    val confirmingDelete: LargeAttachment? = null,
    val isDeleting: Boolean = false,
)
