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
    internal val lambda1353645501: @Composable RowScope.() -> Unit = { Text("Later") }
    internal val lambda220178480: @Composable RowScope.() -> Unit = { Text("Retry") }
    /**
     * Renders the screen in the verified state with both callbacks as no-ops.
     */
    internal val lambda1036180071: @Composable () -> Unit = {
        val state = VerificationUiState(VerificationStatus.VERIFIED)
        VerificationScreen(state, {}, {})
    }
}
