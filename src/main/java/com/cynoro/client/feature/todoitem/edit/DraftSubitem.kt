/*
 * Pairs a draft subitem title with the Long localId that the draft subitem callbacks take.
 */
package com.cynoro.client.feature.todoitem.edit

data class DraftSubitem(
    val localId: Long,
    val title: String,
)
