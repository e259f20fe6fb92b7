package com.cynoro.client.core.data.sync

/**
 * The result of sending one batch: the [perChange] outcomes, the post-batch server [state], and
 * whether the channel was [unreachable].
 */
data class BatchOutcome(
    val perChange: List<SendOutcome>,
    val state: ServerState,
    val unreachable: Boolean = false,
)
