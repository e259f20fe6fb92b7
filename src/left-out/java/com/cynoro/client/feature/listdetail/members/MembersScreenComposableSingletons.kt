/*
 * Holds fixed composable lambdas as fields of one object, so each is created once and the same
 * instance is reused wherever it is passed. Most render a single Text: button captions (Revoke,
 * Remove, Cancel, Invite), a warning about losing access, and an email field label. Lambdas with a
 * RowScope receiver match content slots that run in a row, such as Material 3 button content,
 * while the others take no receiver. The last field draws MembersScreen from a fixed state of two
 * members, with every callback a remembered no-op.
 */
package com.cynoro.client.feature.listdetail.members

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.UserId

/**
 * Fields are initialized when the object is first accessed, so repeated reads return the same
 * lambda and composition sees a stable value.
 */
internal object `ComposableSingletons$MembersScreenKt` {
    val `lambda$-124384197`: @Composable RowScope.() -> Unit =
        {
            Text("Revoke")
        }

    /**
     * Same Remove text as lambda$-719650298 but without a receiver, so it fits slots typed as
     * plain composable functions.
     */
    val `lambda$-364863075`: @Composable () -> Unit =
        {
            Text("Remove")
        }

    val `lambda$-719650298`: @Composable RowScope.() -> Unit =
        {
            Text("Remove")
        }

    val `lambda$-1126673784`: @Composable RowScope.() -> Unit =
        {
            Text("Cancel")
        }

    val `lambda$-1501939334`: @Composable RowScope.() -> Unit =
        {
            Text("Invite")
        }

    /**
     * Plain receiver-less text that states what removal does.
     */
    val `lambda$1836503182`: @Composable () -> Unit =
        {
            Text("They lose access to this List until an Admin invites them again.")
        }

    /**
     * Receiver-less, so it can fill a label slot that expects a plain composable function.
     */
    val `lambda$1863641274`: @Composable () -> Unit =
        {
            Text("Email address")
        }

    // Sample screen with two members and no-op callbacks
    val `lambda$-1054062095`: @Composable () -> Unit =
        {
            MembersScreen(
                MembersUiState(
                    false,
                    members = listOf(
                        Member(
                            userId = UserId("1"),
                            displayName = "Alice",
                            email = "alice@example.com",
                            role = Role.ADMIN,
                        ),
                        Member(
                            userId = UserId("2"),
                            displayName = "Bob",
                            email = "bob@example.com",
                            role = Role.EDITOR,
                        ),
                    ),
                    isAdmin = true,
                ),
                SnackbarHostState(),
                remember {
                    {}
                },
                remember {
                    { _: String ->
                    }
                },
                remember {
                    { _: Role ->
                    }
                },
                remember {
                    {}
                },
                remember {
                    { _: Member, _: Role ->
                    }
                },
                remember {
                    { _: Member ->
                    }
                },
                remember {
                    {}
                },
                remember {
                    {}
                },
            )
        }
}
