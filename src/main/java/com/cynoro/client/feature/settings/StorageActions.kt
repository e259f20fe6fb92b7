package com.cynoro.client.feature.settings

import com.cynoro.client.core.model.LargeAttachment

/** Every user intent the storage screen emits. */
class StorageActions(
    val onBack: () -> Unit,
    val onRetry: () -> Unit,
    val onOpen: (LargeAttachment) -> Unit,
    val onDeleteClick: (LargeAttachment) -> Unit,
    val onDeleteConfirm: () -> Unit,
    val onDeleteDismiss: () -> Unit,
)
