/*
 * Holds fixed composable lambdas for the members screen: text labels for slots with a RowScope
 * receiver, plain text blocks, and a preview that renders MembersScreen with sample data. Each
 * value is built once, when the object is first used, and then reused, so every composition gets
 * the same lambda instance rather than a new one.
 */
package com.cynoro.client.feature.listdetail.members

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynoro.client.core.designsystem.component.PremiumStamp
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.UserId

/**
 * The backtick names with dollar signs break lint naming rules, and this suppression covers them.
 */
@Suppress("ktlint") // Compose Lambda function
object `ComposableSingletons$MembersScreenKt` {
    /**
     * composableLambdaInstance wraps each body with a numeric key and a false tracked flag. The
     * cast gives back the slot type that callers expect.
     */
    internal val `lambda$-719650298`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-719650298, false, @Composable fun RowScope.() {
            Text(text = "Remove")
        }) as @Composable RowScope.() -> Unit

    internal val `lambda$-1126673784`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1126673784, false, @Composable fun RowScope.() {
            Text(text = "Cancel")
        }) as @Composable RowScope.() -> Unit

    /**
     * Lambdas without a RowScope receiver fit slots that take bare content, such as this sentence
     * and the Email address label below.
     */
    internal val `lambda$1836503182`: @Composable () -> Unit =
        composableLambdaInstance(1836503182, false, @Composable {
            Text(text = "They lose access to this List until an Admin invites them again.")
        }) as @Composable () -> Unit

    internal val `lambda$881297285`: @Composable () -> Unit =
        composableLambdaInstance(881297285, false, @Composable {
            Text(text = "Email address")
        }) as @Composable () -> Unit

    /**
     * This is one of two Invite labels. It adds a PremiumStamp 6 dp after the text, while the next
     * one shows the text alone.
     */
    internal val `lambda$-2036676821`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-2036676821, false, @Composable fun RowScope.() {
            Text(text = "Invite")
            PremiumStamp(modifier = Modifier.padding(start = 6.dp))
        }) as @Composable RowScope.() -> Unit

    internal val `lambda$1778626676`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(1778626676, false, @Composable fun RowScope.() {
            Text(text = "Invite")
        }) as @Composable RowScope.() -> Unit

    internal val `lambda$-124384197`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-124384197, false, @Composable fun RowScope.() {
            Text(text = "Revoke")
        }) as @Composable RowScope.() -> Unit

    internal val `lambda$344077733`: @Composable () -> Unit =
        composableLambdaInstance(344077733, false, @Composable {
            Text(text = "Remove")
        }) as @Composable () -> Unit

    // Preview of the members screen with sample data and no-op callbacks.
    internal val `lambda$-1054062095`: @Composable () -> Unit =
        composableLambdaInstance(-1054062095, false, @Composable {
            // The two members have distinct ids, names and roles, so the list has more than one
            // entry. Any fields not passed keep the MembersUiState defaults.
            val state = MembersUiState(
                members = listOf(
                    Member(userId = UserId("1"), displayName = "Alice", email = "alice@example.com", role = Role.ADMIN),
                    Member(userId = UserId("2"), displayName = "Bob", email = "bob@example.com", role = Role.EDITOR)
                ),
                isPremium = true
            )
            // Every callback is a no-op, so taps in the preview change nothing. onRoleSelected
            // ignores both of its arguments.
            MembersScreen(
                state = state,
                snackbarHostState = SnackbarHostState(),
                onBack = {},
                onEmailChange = {},
                onRoleChange = {},
                onInviteClick = {},
                onRoleSelected = { _, _ -> },
                onRemove = {},
                onDismissRemove = {},
                onRevoke = {}
            )
        }) as @Composable () -> Unit
}
