/*
 * Carries used and quota byte counts, with per-list and largest-attachment breakdowns.
 */
package com.cynoro.client.core.model

data class StorageOverview(
    val usedBytes: Long,
    val quotaBytes: Long,
    val lists: List<ListStorage>,
    val largest: List<LargeAttachment>,
)
