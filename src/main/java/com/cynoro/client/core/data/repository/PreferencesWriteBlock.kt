/*
 * Adapts a suspend block into a LocalWrites.Writing action: touch("preferences") runs first, and
 * the block runs only after that call returns normally.
 */
package com.cynoro.client.core.data.repository

import com.cynoro.client.core.data.sync.LocalWrites

internal class PreferencesWriteBlock(
    private val block: suspend () -> Unit,
) : suspend (LocalWrites.Writing) -> Unit {
    override suspend fun invoke(writing: LocalWrites.Writing) {
        writing.touch("preferences")
        block()
    }
}
