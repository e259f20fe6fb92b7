package com.cynoro.client.navigation

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pause/dispose handler for the shell's resume effect. It does no work.
 */
class ShellPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Called when the shell's resume effect pauses or leaves composition.
     */
    override fun runPauseOrOnDisposeEffect() {
        // The cast requires the scope to also be a LifecycleOwner, otherwise it throws
        // ClassCastException.
        scope as LifecycleOwner
    }
}
