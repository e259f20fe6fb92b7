package com.cynoro.client.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for the verification screen: the button labels and a preview of the verified state.
 */
object ComposableSingletonsVerificationScreen {
    /**
     * The RowScope receiver lets this label fill a button's content slot.
     */
    internal val laterButtonLabel: @Composable RowScope.() -> Unit = { Text("Later") }
    internal val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("Retry") }
    /**
     * Renders the screen in the verified state with both callbacks as no-ops.
     */
    internal val verifiedStatePreview: @Composable () -> Unit = {
        val state = VerificationUiState(VerificationStatus.VERIFIED)
        VerificationScreen(state, {}, {})
    }
}
